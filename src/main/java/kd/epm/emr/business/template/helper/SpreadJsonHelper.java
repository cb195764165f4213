/*
 * Feeds data reported by the spread control back into the sheet model held by ISheetManager.
 * syncSpreadCellToSm parses JSON text with fastjson. Depending on its shape, it walks either a
 * flat cell list or the dataTable of one workbook sheet, and writes each value and formula through
 * put. updateFormula touches only formulas and reports whether any changed.
 */
package kd.epm.emr.business.template.helper;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.Sheet;

/**
 * Reads what the spread sends back into the sheet model. Accepts the sheet form
 * {name, cells:[{r,c,v,f}]} and the workbook form {sheets:{name:{data:{dataTable:{r:{c:{value,formula}}}}}}}.
 */
public class SpreadJsonHelper {

    /** Copies the cell values and formulas of the named sheet of the spread JSON into the model. */
    public static void syncSpreadCellToSm(String spreadJson, ISheetManager sm, String sheetName) {
        // Input that is blank or does not start with an object brace is ignored, so plain text or
        // a JSON array leaves the model unchanged.
        if (spreadJson == null || spreadJson.trim().isEmpty() || !spreadJson.trim().startsWith("{")) {
            return;
        }
        JSONObject json = JSON.parseObject(spreadJson);
        Sheet sheet = sm.getSheet();
        // The flat form is used whenever a cells key is present. getIntValue gives 0 for a missing
        // r or c.
        if (json.containsKey("cells")) {
            for (Object o : json.getJSONArray("cells")) {
                JSONObject c = (JSONObject) o;
                put(sheet, c.getIntValue("r"), c.getIntValue("c"), c.get("v"), c.getString("f"));
            }
            return;
        }
        JSONObject sheets = json.getJSONObject("sheets");
        JSONObject one = sheets == null ? null : sheets.getJSONObject(sheetName);
        // If the named sheet is absent but the workbook holds exactly one sheet, that sheet is
        // used whatever its name.
        if (one == null && sheets != null && sheets.size() == 1) {
            one = sheets.getJSONObject(sheets.keySet().iterator().next());
        }
        JSONObject table = one == null || one.getJSONObject("data") == null ? null : one.getJSONObject("data").getJSONObject("dataTable");
        if (table == null) {
            return;
        }
        // Row and column keys are numeric strings; a non-numeric key makes parseInt throw.
        for (String r : table.keySet()) {
            JSONObject row = table.getJSONObject(r);
            for (String c : row.keySet()) {
                JSONObject cell = row.getJSONObject(c);
                put(sheet, Integer.parseInt(r), Integer.parseInt(c), cell.get("value"), cell.getString("formula"));
            }
        }
    }

    private static void put(Sheet sheet, int r, int c, Object value, String formula) {
        // Both the value and the formula are overwritten, so a cell reported without a formula
        // ends up with a null formula.
        Cell cell = sheet.getCell(r, c);
        cell.setValue(value);
        cell.setFormula(formula);
    }

    /** Takes the formulas the spread reports ([{r,c,f}] or one {r,c,f}); true when a cell's formula changed. */
    public static boolean updateFormula(Object formulaJson, ISheetManager sm) {
        // A string is parsed first. An already parsed List or Map is used as it is, and anything
        // else gives an empty list and a false result.
        Object parsed = formulaJson instanceof String ? JSON.parse((String) formulaJson) : formulaJson;
        JSONArray list = new JSONArray();
        if (parsed instanceof List) {
            list.addAll((List<?>) parsed);
        } else if (parsed instanceof Map) {
            list.add(parsed);
        }
        boolean changed = false;
        for (Object o : list) {
            if (!(o instanceof Map)) {
                continue;
            }
            Map<?, ?> m = (Map<?, ?>) o;
            // A missing r or c becomes the text "null", which parseInt rejects with a
            // NumberFormatException.
            int r = Integer.parseInt(String.valueOf(m.get("r")));
            int c = Integer.parseInt(String.valueOf(m.get("c")));
            String f = m.get("f") == null ? null : String.valueOf(m.get("f"));
            Cell cell = sm.getSheet().getCell(r, c);
            // Only a real change sets the flag. A missing or null f clears a formula that was
            // there, and that counts as a change.
            if (!Objects.equals(cell.getFormula(), f)) {
                cell.setFormula(f);
                changed = true;
            }
        }
        return changed;
    }
}
