/*
 * Serializes multi-sheet template models and sheet managers to text through ObjectSerialUtil and
 * back. It also builds a JSON outline of a sheet model's filled cells and areas, which
 * showSheetManager hands to a modal page. Each parse method must be given text produced by its
 * matching serialize method.
 */
package kd.epm.emr.business.template;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.Sheet;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** Turns template models into the text kept in page caches and template rows, and back. */
public class TemplateModelJSONUtil {
    public static String toJsonMulti(IMultiSheetTemplateModel<?> model) {
        return ObjectSerialUtil.toByteSerialized(model);
    }

    public static IMultiSheetTemplateModel<?> parseIMultiSheetTemplateModel(String text) {
        // Unlike parseSheetManager, this makes no null or empty check, so the text goes straight
        // to deserialization.
        return ObjectSerialUtil.deSerializedBytes(text);
    }

    public static String toJsonSheetManager(ISheetManager sm) {
        return ObjectSerialUtil.toByteSerialized(sm);
    }

    public static ISheetManager parseSheetManager(String text) {
        return text == null || text.isEmpty() ? null : ObjectSerialUtil.deSerializedBytes(text);
    }

    /** A readable outline of a sheet model: its filled cells and its areas. */
    public static String outline(ISheetManager sm) {
        Map<String, Object> out = new HashMap<>();
        Map<String, Object> cells = new HashMap<>();
        Sheet sheet = sm.getSheet();
        // Scans every position below the sheet's max row and column counts; positions where
        // getCellNotAdd returns null are skipped.
        for (int r = 0; r < sheet.getMaxRowCount(); r++) {
            for (int c = 0; c < sheet.getMaxColumnCount(); c++) {
                Cell cell = sheet.getCellNotAdd(r, c);
                // A formula cell is kept even with a null value and written as "=" plus its
                // formula. Keys are 0-based "row,col", so row 1 column 2 gives "1,2".
                if (cell != null && (cell.getValue() != null || cell.hasFormula())) {
                    cells.put(r + "," + c, cell.hasFormula() ? "=" + cell.getFormula() : cell.getValue());
                }
            }
        }
        out.put("cells", cells);
        Map<String, Object> areas = new HashMap<>();
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            // Keyed by range text, so two areas with the same range keep only the later one's
            // business model number.
            areas.put(a.getAreaRange(), a.getBizModelNum());
        }
        out.put("areas", areas);
        return JSON.toJSONString(out);
    }

    /** Opens a page showing the outline of the sheet model. */
    public static void showSheetManager(IFormView view, ISheetManager sm) {
        FormShowParameter p = new FormShowParameter();
        // Form id of the page that receives the outline through its custom parameter "data".
        p.setFormId("emr_showmodeljson");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("data", outline(sm));
        view.showForm(p);
    }
}
