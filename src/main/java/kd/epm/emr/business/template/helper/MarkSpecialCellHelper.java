/*
 * Marks cells on a template spread in two ways. Sequence cells, or formula cells inside data
 * areas, get a text colour and an optional lock. Cells whose value differs from a snapshot get a
 * cell tag. cacheOldSpread stores the snapshot in the page cache under OLD_SPREAD, and
 * drawMarkPoint reads it back, so both calls must use the same IPageCache and cacheOldSpread must
 * come first. Without a snapshot, every cell with a value counts as changed.
 */
package kd.epm.emr.business.template.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.RangeModel;

/** Special cells of data areas (cells with a formula) are shown with a mark; changed cells get a mark point. */
public class MarkSpecialCellHelper {
    /**
     * Page cache key for the serialized snapshot of cell values, keyed by "row,col".
     */
    static final String OLD_SPREAD = "mark_old_spread";

    /**
     * Builds a new map on every call, so each queued style call gets its own instance.
     */
    private static Map<String, Object> formulaStyle() {
        Map<String, Object> style = new LinkedHashMap<>();
        style.put("foreColor", "#1E90FF");
        return style;
    }

    /** Marks the special cells of one area: its sequence cells get the formula style (and are locked when lock). */
    public static void markSpecialCells(SpreadEasyInvoker invoker, IDataAreaSetting area, boolean lock) {
        // Calls are queued as a batch and sent once at the end. lock adds a lockCell on the same
        // single cell.
        invoker.setBatch(true);
        for (kd.epm.emr.business.template.model.SequenceInfo seq : area.getSequenceInfos()) {
            invoker.setStyle(seq.getRow(), seq.getCol(), 1, 1, formulaStyle());
            if (lock) {
                invoker.lockCell(seq.getRow(), seq.getCol(), 1, 1);
            }
        }
        invoker.startToInvoke();
    }

    /** Marks every formula cell lying in a data area; locked when lock, with the formula style when style. */
    public static void dealSpecialCells(IFormView view, String spreadKey, ISheetManager sm, boolean lock, boolean style) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view.getService(IClientViewProxy.class), spreadKey);
        invoker.setBatch(true);
        // Style and lock calls for all areas go into one batch and are sent once by startToInvoke.
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            for (Cell cell : formulaCells(sm, a)) {
                if (style) {
                    invoker.setStyle(cell.getRow(), cell.getCol(), 1, 1, formulaStyle());
                }
                if (lock) {
                    invoker.lockCell(cell.getRow(), cell.getCol(), 1, 1);
                }
            }
        }
        invoker.startToInvoke();
    }

    private static List<Cell> formulaCells(ISheetManager sm, IDataAreaSetting a) {
        List<Cell> cells = new ArrayList<>();
        RangeModel r = new RangeModel(a.getAreaRange());
        for (int y = r.getY_start(); y <= r.getY_end(); y++) {
            for (int x = r.getX_start(); x <= r.getX_end(); x++) {
                // Every position of the area range is scanned; empty positions come back as null
                // from getCellNotAdd and are skipped.
                Cell cell = sm.getSheet().getCellNotAdd(y, x);
                if (cell != null && cell.hasFormula()) {
                    cells.add(cell);
                }
            }
        }
        return cells;
    }

    /** Keeps the cell values as they are now, to mark later the cells changed since. */
    public static void cacheOldSpread(IPageCache cache, ISheetManager sm) {
        Map<String, Object> values = new HashMap<>();
        // Only non-null values are stored. A cell that is null now still counts as unchanged later
        // if it stays null.
        for (List<Cell> row : sm.getSheet().getTable()) {
            for (Cell c : row) {
                if (c.getValue() != null) {
                    values.put(c.getRow() + "," + c.getCol(), c.getValue());
                }
            }
        }
        // The map is serialized for the cache and replaces any earlier snapshot.
        cache.put(OLD_SPREAD, ObjectSerialUtil.toByteSerialized(values));
    }

    /** Puts a mark point on the cells whose value changed since cacheOldSpread (or clears the marks when clear). */
    public static void drawMarkPoint(IPageCache cache, IFormView view, ISheetManager sm, String spreadKey, boolean clear, boolean onlyAreas) {
        String s = cache.get(OLD_SPREAD);
        // Without a snapshot the map is empty, so every cell with a non-null value differs and is
        // tagged.
        Map<String, Object> old = s == null ? new HashMap<>() : ObjectSerialUtil.deSerializedBytes(s);
        List<Map<String, Object>> points = new ArrayList<>();
        for (List<Cell> row : sm.getSheet().getTable()) {
            for (Cell c : row) {
                // With onlyAreas, a cell counts only if it lies inside some data area. Every area
                // is checked for every cell.
                boolean inArea = !onlyAreas || sm.getAreaRanges().stream().anyMatch(a -> new RangeModel(a.getAreaRange()).checkIsInArea(c.getRow(), c.getCol()));
                // Objects.equals treats null on both sides as equal. Example: with snapshot
                // {"2,3"=10}, cell (2,3) now holding 12 is tagged, and a new cell (4,1) holding 5
                // has no entry, so it is tagged too.
                if (inArea && !Objects.equals(old.get(c.getRow() + "," + c.getCol()), c.getValue())) {
                    Map<String, Object> p = SpreadEasyInvoker.packRangeFeature(c.getRow(), c.getCol(), 1, 1);
                    // clear sends a null tag instead of markpoint to the same set of cells that
                    // still differ from the snapshot.
                    p.put("tag", clear ? null : "markpoint");
                    points.add(p);
                }
            }
        }
        // All tags go to the named spread in a single setCellTag call.
        view.getService(IClientViewProxy.class).invokeControlMethod(spreadKey, "setCellTag", points);
    }
}
