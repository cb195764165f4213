/*
 * Parses the workbook JSON of a spread control, picks its active sheet, and builds the JSON of a
 * new one-sheet workbook. getSelectedSheet reads only the sheets map, activeSheetIndex, and each
 * sheet's index and isSelected. getEmptySpreadJson writes those same keys, so a workbook it builds
 * reads back with its only sheet selected.
 */
package kd.epm.emr.common.spread.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Reads and builds the workbook JSON of a spread control: {activeSheetIndex, sheets: {name: {...}}}. */
public class DataAndJsonTranslator {
    /**
     * Default row and column counts that callers can pass to getEmptySpreadJson.
     */
    public static final int DEFAULT_ROWCOUNT = 200;
    public static final int DEFAULT_COLUMNCOUNT = 30;
    private static final String SHEET_NAME = "Sheet1";

    public static JSONObject fromSpreadJson(String spreadJson) {
        return JSON.parseObject(spreadJson);
    }

    /** The active sheet (the one at activeSheetIndex, else the first), or null when there is none. */
    public static JSONObject getSelectedSheet(JSONObject workbook) {
        JSONObject sheets = workbook == null ? null : workbook.getJSONObject("sheets");
        if (sheets == null || sheets.isEmpty()) {
            return null;
        }
        // A missing activeSheetIndex makes the first sheet the map yields match at once.
        Integer active = workbook.getInteger("activeSheetIndex");
        for (String name : sheets.keySet()) {
            JSONObject sheet = sheets.getJSONObject(name);
            Integer index = sheet.getInteger("index");
            // A sheet matches on its index or on its isSelected flag, whichever sheet the map
            // yields first. For example, with activeSheetIndex 1, a sheet at index 0 marked
            // isSelected is returned if it comes before the sheet at index 1.
            if (active == null || active.equals(index) || Boolean.TRUE.equals(sheet.getBoolean("isSelected"))) {
                return sheet;
            }
        }
        // No sheet matched, so fall back to the first sheet in the map's iteration order.
        return sheets.getJSONObject(sheets.keySet().iterator().next());
    }

    /** A workbook with one empty sheet of that size, scrolled to the given first column and row. */
    public static String getEmptySpreadJson(int rowCount, int columnCount, int leftCellIndex, int topCellIndex) {
        // Ordered JSON objects keep their keys in insertion order in the output text.
        JSONObject sheet = new JSONObject(true);
        sheet.put("name", SHEET_NAME);
        sheet.put("index", 0);
        sheet.put("isSelected", true);
        sheet.put("rowCount", rowCount);
        sheet.put("columnCount", columnCount);
        sheet.put("leftCellIndex", leftCellIndex);
        sheet.put("topCellIndex", topCellIndex);
        // An empty data object means the sheet holds no cell values.
        sheet.put("data", new JSONObject());
        JSONObject sheets = new JSONObject(true);
        sheets.put(SHEET_NAME, sheet);
        JSONObject workbook = new JSONObject(true);
        // activeSheetIndex 0 matches the sheet's index 0, so getSelectedSheet returns this sheet.
        workbook.put("activeSheetIndex", 0);
        workbook.put("sheetCount", 1);
        workbook.put("sheets", sheets);
        return workbook.toJSONString();
    }
}
