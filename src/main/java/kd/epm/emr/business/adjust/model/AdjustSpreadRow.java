/*
 * Presents one sheet row as a field-to-value source through IDynamicRow. A field with a column
 * reads that cell; a field without one falls back to the common dimension map. It reads the sheet
 * live on each call, so later cell edits show up.
 */
package kd.epm.emr.business.adjust.model;

import java.util.Map;

import kd.epm.emr.common.adjust.model.Colmun;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;

/**
 * One entry row read from the adjustment sheet: a field shown as a column takes the cell (a
 * dimension column its member id, user object "memId"), any other field the common dimension value.
 */
public class AdjustSpreadRow implements IDynamicRow {
    private final int row;
    private final ISheet sheet;
    private final Map<String, Object> commonDimMap;
    private final Map<String, Colmun> colmunMap;

    public AdjustSpreadRow(int row, ISheet sheet, Map<String, Object> commonDimMap, Map<String, Colmun> colmunMap) {
        this.row = row;
        this.sheet = sheet;
        this.commonDimMap = commonDimMap;
        this.colmunMap = colmunMap;
    }

    public int getRow() {
        return row;
    }

    /** The row's cell of that field, null when the field has no column or the cell is empty. */
    public Cell getCell(String colKey) {
        Colmun colmun = colmunMap.get(colKey);
        // A field with no column gives null here, unlike get, which falls back to the common
        // dimension map.
        return colmun == null ? null : sheet.getCellNotAdd(row, colmun.getCol());
    }

    @Override
    public Object get(String field) {
        Colmun colmun = colmunMap.get(field);
        if (colmun == null) {
            // The field has no column on the sheet, so its value comes from the common dimensions,
            // or null if they lack it too.
            return commonDimMap.get(field);
        }
        Cell cell = sheet.getCellNotAdd(row, colmun.getCol());
        if (cell == null) {
            // A missing cell gives null, even when the common dimension map has a value for that
            // field.
            return null;
        }
        // A column with a non-zero dimension id returns the cell's "memId" user object rather than
        // its shown text. For example, a member column gives the member id, while an amount column
        // gives the cell value.
        return colmun.getDimId() != 0L ? cell.getUserObject("memId") : cell.getValue();
    }
}
