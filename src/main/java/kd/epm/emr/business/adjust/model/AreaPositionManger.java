/*
 * Reads the column and row layout of the sheet that the manager supplies. Both are computed on
 * first use and cached, so later edits to the sheet show up only after resetEffectiveRowList or
 * clear. The effective rows depend on the columns, since only head columns are examined.
 */
package kd.epm.emr.business.adjust.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.common.adjust.model.Colmun;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;

/**
 * Reads the adjustment sheet's layout: the columns from the head row (row 0, each head cell naming
 * its field in user object "entitysign" and its dimension in "memId") and the rows below the head
 * that hold any value (the effective rows).
 */
public class AreaPositionManger {
    private final ISheetManager sheetManager;
    /**
     * Null means not yet read; it is filled by getColmunMap and reset by clear.
     */
    private Map<String, Colmun> colmunMap;
    /**
     * Null means not yet read; it is filled by getEffectiveRowList and reset by
     * resetEffectiveRowList or clear.
     */
    private List<Integer> effectiveRowList;

    public AreaPositionManger(ISheetManager sheetManager) {
        this.sheetManager = sheetManager;
    }

    /** Field key to column, in column order. */
    public Map<String, Colmun> getColmunMap() {
        if (colmunMap == null) {
            colmunMap = new LinkedHashMap<>();
            ISheet sheet = sheetManager.getSheet();
            // Only head cells that carry an "entitysign" become columns. If two head cells name
            // the same field, the later column wins, at the first one's position in the map.
            for (int c = 0; c < sheet.getMaxColumnCount(); c++) {
                Cell head = sheet.getCellNotAdd(0, c);
                Object sign = head == null ? null : head.getUserObject("entitysign");
                if (sign != null) {
                    Object memId = head.getUserObject("memId");
                    // A missing "memId" gives null, and a present one is parsed as a Long. The
                    // column index, field sign and that id are stored together.
                    colmunMap.put(sign.toString(), new Colmun(c, sign.toString(), memId == null ? null : Long.valueOf(memId.toString())));
                }
            }
        }
        return colmunMap;
    }

    public List<Colmun> getColmunList() {
        return new ArrayList<>(getColmunMap().values());
    }

    public Colmun getColmunBySign(String sign) {
        return getColmunMap().get(sign);
    }

    /** The column of that field, -1 when the sheet has none. */
    public int getColIndexBySign(String sign) {
        Colmun colmun = getColmunBySign(sign);
        return colmun == null ? -1 : colmun.getCol();
    }

    public Colmun getColmunByCol(int col) {
        // Scans the columns in map order and returns the first one at that index, or null.
        for (Colmun colmun : getColmunMap().values()) {
            if (colmun.getCol() == col) {
                return colmun;
            }
        }
        return null;
    }

    /** The last column of the head, -1 for a sheet without one. */
    public int getCurrentMaxCol() {
        // Starts at -1, so a head with no signed cells returns -1. Otherwise the result is the
        // largest signed column, not the sheet's width.
        int max = -1;
        for (Colmun colmun : getColmunMap().values()) {
            max = Math.max(max, colmun.getCol());
        }
        return max;
    }

    /** Rows below the head with a value in one of the head's columns. */
    public List<Integer> getEffectiveRowList() {
        if (effectiveRowList == null) {
            effectiveRowList = new ArrayList<>();
            ISheet sheet = sheetManager.getSheet();
            // Starts below the head row and checks only signed columns. Values in other columns do
            // not make a row effective.
            for (int r = 1; r < sheet.getMaxRowCount(); r++) {
                for (Colmun colmun : getColmunMap().values()) {
                    Cell cell = sheet.getCellNotAdd(r, colmun.getCol());
                    // A value that is blank after trimming does not count. The break adds each row
                    // once, in ascending order.
                    if (cell != null && cell.getValue() != null && !cell.getValue().toString().trim().isEmpty()) {
                        effectiveRowList.add(r);
                        break;
                    }
                }
            }
        }
        return effectiveRowList;
    }

    /**
     * Only the rows are read again; the cached columns stay, so changes to the head need clear.
     */
    public void resetEffectiveRowList() {
        effectiveRowList = null;
    }

    /** Forgets columns and rows; both are read again from the sheet. */
    public void clear() {
        // Both caches are dropped; the next call of either getter reads the sheet again.
        colmunMap = null;
        effectiveRowList = null;
    }
}
