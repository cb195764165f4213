/*
 * Static helpers around a sheet model: serializing it to text and back, normalizing typed values,
 * applying the spread's row and column inserts and deletes to the model's Sheet, resolving enum
 * values by number or name, and scanning data areas for non-numeric text. They keep no state; each
 * works on the sheet manager or values passed in, and adjustSheet changes that sheet in place.
 */
package kd.epm.emr.business.template;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.Sheet;
import kd.epm.emr.common.template.enums.RowColExcuteEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.RangeModel;

/** Keeps a sheet model in step with what happens on the spread: rows and columns inserted or removed, values typed. */
public class SpreadDataModelUtil {
    /**
     * Serializes the whole sheet manager through ObjectSerialUtil; getSheetManager reverses it, so
     * the two must stay paired.
     */
    public static String toJson(ISheetManager sm) {
        return ObjectSerialUtil.toByteSerialized(sm);
    }

    public static ISheetManager getSheetManager(String text) {
        // Null or empty text yields null instead of a deserialization attempt, so callers must
        // handle a null sheet manager.
        return text == null || text.isEmpty() ? null : ObjectSerialUtil.deSerializedBytes(text);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /** A typed value as the model keeps it: numbers as BigDecimal, blank text as null. */
    public static Object dealValue(Object val) {
        if (val instanceof String) {
            // Strings are trimmed: "  12 " becomes "12" and "   " becomes null; text is kept as
            // text here, not parsed into a number.
            String s = ((String) val).trim();
            return s.isEmpty() ? null : s;
        }
        // Other numbers go through toString, so Integer 5 becomes BigDecimal 5 and Double 1.5
        // becomes 1.5; a BigDecimal or any other type is returned unchanged.
        if (val instanceof Number && !(val instanceof BigDecimal)) {
            return new BigDecimal(val.toString());
        }
        return val;
    }

    /** Inserts or removes the rows or columns the spread reports in the sheet's cells. */
    public static void adjustSheet(AskExcuteInfo info, ISheetManager sm) {
        Sheet sheet = sm.getSheet();
        // Copied into a new list so that sorting does not reorder the info's own operation data.
        List<Integer> idx = new ArrayList<>(info.getOperationdata());
        RowColExcuteEnum m = info.getMethod();
        if (m == null || idx.isEmpty()) {
            return;
        }
        // Deletes run from the highest index down. Deleting rows 2 and 5 in ascending order would
        // shift old row 5 to 4 once row 2 is gone, so the second delete would hit the wrong row.
        // Inserts keep the order given.
        if (m == RowColExcuteEnum.DELETEROW || m == RowColExcuteEnum.DELETECOL) {
            Collections.sort(idx, Collections.reverseOrder());
        }
        for (int i : idx) {
            switch (m) {
                case INSERTROW:
                    // Inserts one row at index i across columns 0 to the last column; Math.max
                    // keeps the end column at 0 for an empty sheet instead of -1. Column inserts
                    // below do the same over rows.
                    sheet.insertRangeRows(0, Math.max(0, sheet.getMaxColumnCount() - 1), i, 1);
                    break;
                case INSERTCOL:
                    sheet.insertRangeCols(0, Math.max(0, sheet.getMaxRowCount() - 1), i, 1);
                    break;
                case DELETEROW:
                    sheet.delRow(i);
                    break;
                // Every method other than the three above, DELETECOL included, deletes column i.
                default:
                    sheet.delColumn(i);
            }
        }
    }

    /**
     * The enum value a cell shows (its number or its name): (number, value bean, name); the bean is null and
     * number and name are the text itself when the enumeration has no such value (the report page's enum F7).
     */
    public static kd.epm.epbs.common.util.Tuple<String, kd.epm.epbs.common.model.bean.EnumValueBean, String> getEnumValue(long modelId, Long enumId, Object value) {
        String text = value == null ? null : value.toString();
        kd.epm.epbs.common.model.bean.EnumBean e = enumId == null ? null : kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper.get(modelId, enumId).getEnum();
        // First tries the text as a key of the enum's value map. Failing that, it scans the values
        // for one whose name equals the text, and a later match overwrites an earlier one, so the
        // last match in the map's iteration order wins.
        kd.epm.epbs.common.model.bean.EnumValueBean bean = e == null || text == null ? null : e.getEnumValueBeanMap().get(text);
        if (e != null && bean == null && text != null) {
            for (kd.epm.epbs.common.model.bean.EnumValueBean v : e.getEnumValueBeanMap().values()) {
                if (text.equals(v.getNameString())) {
                    bean = v;
                }
            }
        }
        // Example: text matching a value's name returns (that value's number, the bean, the name).
        // Text matching nothing, or a null enum id, returns (text, null, text); a null value
        // returns (null, null, null).
        return bean == null ? kd.epm.epbs.common.util.Tuple.create(text, null, text) : kd.epm.epbs.common.util.Tuple.create(bean.getNumber(), bean, bean.getNameString());
    }

    /**
     * Checks the values posted for a range against the data areas: each must lie in one area and be
     * a number there. Returns the message listing the cells refused, or null.
     */
    public static String rangeValuesSync(long modelId, ReportContext ctx, String data, ISheetManager sm) {
        List<String> bad = new ArrayList<>();
        Sheet sheet = sm.getSheet();
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            RangeModel r = new RangeModel(a.getAreaRange());
            // Walks every cell of every area range with both ends included; a cell the sheet does
            // not return is read as null and passes.
            for (int row = r.getY_start(); row <= r.getY_end(); row++) {
                for (int col = r.getX_start(); col <= r.getX_end(); col++) {
                    Cell cell = sheet.getCellNotAdd(row, col);
                    Object v = cell == null ? null : cell.getValue();
                    // Only string values are checked. After trimming they must be an optional
                    // minus and digits with an optional fraction, so "12" and "-3.5" pass while
                    // "1e5", "+4", "12." and blank text fail; non-string values, numbers included,
                    // always pass.
                    if (v instanceof String && !((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
                        // The cell name is the column converted by ExcelUtils.int2pos followed by
                        // the 1-based row, so row index 2 is written as 3.
                        bad.add(kd.epm.epbs.common.util.ExcelUtils.int2pos(col) + (row + 1));
                    }
                }
            }
        }
        // A cell lying in two overlapping areas is listed once for each area.
        return bad.isEmpty() ? null : String.join(",", bad);
    }

    /** Shows a message page with the text. */
    public static void showMsgForm(IFormView view, String msg) {
        view.showMessage(msg);
    }
}
