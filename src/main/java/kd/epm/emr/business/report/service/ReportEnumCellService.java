/*
 * Finds the enumeration behind a report cell and marks such cells in the sheet and on screen.
 * getEnumBean first reads an enumeration id stored on the cell; without one, it derives the id
 * from the float cell's field in the context's biz model. loadEnumStyleCellForReport stores that
 * id on each enumeration cell it finds, so later lookups for those cells take the short path. It
 * can also give those cells a combo look through the invoker.
 */
package kd.epm.emr.business.report.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.spread.LookUpDataArgs;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.model.FloatCellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.util.RangeModel;

/** Cells of enumeration fields: which enumeration a cell takes its values from, and the look of such cells. */
public class ReportEnumCellService {
    private static final String ENUM_ID = "enumid";

    /** The enumeration of the field the (float) cell stands for, or null. */
    public static EnumBean getEnumBean(ISheetManager sm, ReportContext ctx, Integer row, Integer col) {
        if (row == null || col == null || ctx == null) {
            return null;
        }
        // getCellNotAdd keeps the lookup from creating cells.
        Cell cell = sm.getSheet().getCellNotAdd(row, col);
        Object enumId = cell == null ? null : cell.getUserObject(ENUM_ID);
        if (enumId == null) {
            FloatCellInfo f = sm.getFloatCellInfo(row, col);
            BizModelBean bizModel = ctx.getBizModelId() == null ? null : EmrModelCacheHelper.get(ctx.getModelId()).getBizModelById(ctx.getBizModelId());
            // A field is found only for a float cell with a field number, in a context whose biz
            // model has that field.
            IBizModelDim field = f == null || bizModel == null || f.getFieldNum() == null ? null : bizModel.getBizModelDim(f.getFieldNum());
            // Only fields of type BizModelFieldBean carry an enumeration id; other dimensions give
            // null.
            enumId = field instanceof BizModelFieldBean ? ((BizModelFieldBean) field).getEnumId() : null;
        }
        // The stored id is parsed as a long from its text form.
        return enumId == null ? null : EpbsEnumCacheHelper.get(ctx.getModelId(), Long.valueOf(enumId.toString())).getEnum();
    }

    public static EnumBean getEnumBean(ISheetManager sm, ReportContext ctx, int row, int col) {
        return getEnumBean(sm, ctx, Integer.valueOf(row), Integer.valueOf(col));
    }

    /** The values offered in a combo: number -> name. */
    public static Map<String, Object> getEnumValues(LookUpDataArgs args, EnumBean enumBean) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (enumBean != null) {
            for (EnumValueBean v : enumBean.getEnumValueBeanMap().values()) {
                // Follows the order of the enumeration's value map; for equal numbers the last
                // name wins.
                values.put(v.getNumber(), v.getName());
            }
        }
        return values;
    }

    /** Marks the enumeration cells of the range (of every area when null) as such, with their enumeration's id. */
    public static void loadEnumStyleCellForReport(SpreadEasyInvoker invoker, ISheetManager sm, ReportContext ctx, RangeModel range,
                                                  boolean isMark, boolean isFromFloat) {
        for (kd.epm.emr.business.template.areasetting.IDataAreaSetting a : sm.getAreaRanges()) {
            // When a range is given, that range is scanned; otherwise each area's own range is
            // scanned.
            RangeModel r = range != null ? range : new RangeModel(a.getAreaRange());
            // Rows run over Y and columns over X, with both ends included.
            for (int i = r.getY_start(); i <= r.getY_end(); i++) {
                for (int j = r.getX_start(); j <= r.getX_end(); j++) {
                    EnumBean e = getEnumBean(sm, ctx, i, j);
                    if (e != null) {
                        // Unlike the lookup, getCell creates the cell if needed, so the id can be
                        // stored.
                        sm.getSheet().getCell(i, j).setUserObject(ENUM_ID, e.getId());
                        if (isMark && invoker != null) {
                            Map<String, Object> style = new LinkedHashMap<>();
                            style.put("cellType", "combo");
                            invoker.setStyle(i, j, 1, 1, style);
                        }
                    }
                }
            }
            // A given range is the same for every area, so one pass is enough.
            if (range != null) {
                break;
            }
        }
    }

    /** After rows or columns moved, the enumeration cells are marked again. */
    public static void markEnumStyleCellForReport(ReportContext ctx, AskExcuteInfo info, SpreadEasyInvoker invoker, ISheetManager sm, boolean isMark) {
        // Scans the range of every area.
        loadEnumStyleCellForReport(invoker, sm, ctx, null, isMark, false);
    }
}
