/*
 * Works on the float areas of a template sheet through its sheet manager. It copies each area's
 * range into its saved range, builds the row or column insert or delete request the spread would
 * send, and finds the float lines touched by a cell update. It also pushes data cell values and
 * float-range colours to the client through the invoker, and turns member ids picked in the F7
 * into sheet dimension members. Its remaining methods answer questions about business model
 * fields: the filter for metric fields and which viewpoint fields are summed.
 */
package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.template.enums.RowColExcuteEnum;

/** Float areas: their ranges as saved and the row/column operations floats make. */
public class FloatLogicHelper {

    /** Makes each area's current range its original range (before a template is saved); with onlyFloat just the float areas. */
    public static void fixOriginalRange(ISheetManager sm, boolean onlyFloat) {
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            // With onlyFloat set, an area is copied only when hasFloat is true for either flag
            // value.
            if (!onlyFloat || a.hasFloat(true) || a.hasFloat(false)) {
                a.setOriginalAreaRange(a.getAreaRange());
            }
        }
    }

    /** The insert (or delete) of rows (or columns) at those positions, as the spread would report it. */
    public static AskExcuteInfo getAskExcuteInfo(boolean isRow, boolean isInsert, List<Integer> positions, boolean isCon) {
        AskExcuteInfo info = new AskExcuteInfo();
        // The two flags choose one of four methods: for example, insert with rows gives INSERTROW
        // and delete with columns gives DELETECOL.
        info.setMethod(isInsert ? (isRow ? RowColExcuteEnum.INSERTROW : RowColExcuteEnum.INSERTCOL)
                : (isRow ? RowColExcuteEnum.DELETEROW : RowColExcuteEnum.DELETECOL));
        // The positions are copied, so later changes to the caller's list do not reach the
        // request.
        info.setOperationdata(new ArrayList<>(positions));
        info.setCon(isCon);
        return info;
    }

    /** The float lines (rows, or columns) the cells updated by the event lie in. */
    public static List<kd.epm.epbs.common.util.RangeModel> getRangeByCommands(ISheetManager sm, kd.epm.emr.common.spread.domain.view.event.NotifyEvent e) {
        List<kd.epm.epbs.common.util.RangeModel> ranges = new ArrayList<>();
        // The posted cell values come from the event's source when it is a SpreadPostDataInfo,
        // else from its check parameter. If neither is one, the result is an empty list.
        Object src = e.getSource() instanceof kd.bos.form.spread.SpreadPostDataInfo ? e.getSource() : e.getCheckParam();
        if (!(src instanceof kd.bos.form.spread.SpreadPostDataInfo)) {
            return ranges;
        }
        for (java.util.Map<String, Object> v : ((kd.bos.form.spread.SpreadPostDataInfo) src).getValues()) {
            int r = ((Number) v.get("r")).intValue();
            int c = ((Number) v.get("c")).intValue();
            // Each posted value carries its row under "r" and its column under "c". Cells outside
            // any float area are ignored.
            kd.epm.emr.business.template.model.FloatCellInfo f = sm.getFloatCellInfo(r, c);
            if (f != null) {
                kd.epm.epbs.common.util.RangeModel area = new kd.epm.epbs.common.util.RangeModel(f.getIDataAreaSetting().getAreaRange());
                // Every float type except COL counts as a row float. A row line spans the area's X
                // range on row r, and a column line spans the area's Y range in column c. For
                // example, a row-float area over X 2..5 with a value posted at row 7, column 3
                // gives the line X 2..5, Y 7..7.
                boolean isRow = f.getFloatInfo().getFloatType() != kd.epm.emr.common.template.enums.FloatTypeEnum.COL;
                kd.epm.epbs.common.util.RangeModel line = isRow ? new kd.epm.epbs.common.util.RangeModel(area.getX_start(), area.getX_end(), r, r)
                        : new kd.epm.epbs.common.util.RangeModel(c, c, area.getY_start(), area.getY_end());
                // Lines are compared by their toString form, so several edited cells on one line
                // add it only once.
                if (ranges.stream().noneMatch(x -> x.toString().equals(line.toString()))) {
                    ranges.add(line);
                }
            }
        }
        return ranges;
    }

    /** The dimension of that number as a sheet dimension. */
    public static kd.epm.emr.common.spread.model.IDimension dimNumToIDimension(long modelId, String dimNum) {
        kd.epm.epbs.common.model.bean.DimensionBean d = kd.epm.epbs.common.model.cache.EpbsModelCacheHelper.get(modelId).getDimension(dimNum);
        // When the dimension is not in the model cache, its number is used as the name as well.
        return new kd.epm.emr.common.spread.model.Dimension(d == null ? dimNum : d.getNameString(), dimNum, dimNum);
    }

    /** Sends the values of the data cells (of one area, or all) to the sheet client. */
    public static void updateValByDataArea(ISheetManager sm, IDataAreaSetting area, kd.epm.emr.business.spread.SpreadEasyInvoker invoker) {
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            // When an area is given, only the area with the same range id is sent; null sends
            // every area.
            if (area != null && !area.getAreaRangeId().equals(a.getAreaRangeId())) {
                continue;
            }
            kd.epm.epbs.common.util.RangeModel r = new kd.epm.epbs.common.util.RangeModel(a.getAreaRange());
            // Rows come from the Y span and columns from the X span. Formula cells are never sent.
            for (int i = r.getY_start(); i <= r.getY_end(); i++) {
                for (int j = r.getX_start(); j <= r.getX_end(); j++) {
                    kd.epm.emr.common.spread.sheet.Cell c = sm.getSheet().getCellNotAdd(i, j);
                    // a float line's cells are sent even when empty: the line may have held another member's values
                    if (c != null && !c.hasFormula() && (c.getValue() != null || sm.getFloatCellInfo(i, j) != null)) {
                        invoker.updataValue(i, j, c.getValue());
                    }
                }
            }
        }
    }

    /** The metric fields of the float cell's relation model (rows of emr_relationmodelentity). */
    public static kd.bos.orm.query.QFilter getMetricFieldFilter(long modelId, kd.epm.emr.business.template.model.FloatCellInfo f) {
        // With no relation area info, or a relation model not found in the model cache, the filter
        // is just model plus ismetric. Otherwise it is narrowed to that business model's id.
        String relationModel = f.getIDataAreaSetting().getRelationAreaInfo() == null ? null : f.getIDataAreaSetting().getRelationAreaInfo().getRelationModel();
        kd.epm.epbs.common.model.bean.BizModelBean bizModel = relationModel == null ? null
                : kd.epm.epbs.common.model.cache.EpbsModelCacheHelper.get(modelId).getBizModelByNum(relationModel);
        kd.bos.orm.query.QFilter q = new kd.bos.orm.query.QFilter("model", "=", modelId).and(new kd.bos.orm.query.QFilter("ismetric", "=", true));
        return bizModel == null ? q : q.and(new kd.bos.orm.query.QFilter("bizmodel", "=", bizModel.getId()));
    }

    /** The members picked in the F7 as members of the float cell's dimension. */
    public static List<kd.epm.emr.common.spread.model.IDimMember> selectMemberToDimMembers(long modelId,
            kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result result, kd.epm.emr.business.template.model.FloatCellInfo f) {
        List<Object> ids = new ArrayList<>();
        result.getSelectedMemberList().forEach(m -> ids.add(m.getId()));
        return memberIdToDimMembers(modelId, f.getDimNum(), ids);
    }

    /** Members of the dimension by id (unknown ids are left out). */
    public static List<kd.epm.emr.common.spread.model.IDimMember> memberIdToDimMembers(long modelId, String dimNum, List<Object> ids) {
        List<kd.epm.emr.common.spread.model.IDimMember> list = new ArrayList<>();
        for (Object id : ids) {
            // Ids are parsed from their text, so both Long and numeric string ids work. Null ids,
            // and ids with no member in the thread cache, are skipped.
            kd.epm.epbs.common.model.bean.MemberBean mb = id == null ? null
                    : kd.epm.epbs.common.cache.EpbsThreadCache.findMemberBeanById(modelId, dimNum, Long.valueOf(id.toString()));
            if (mb != null) {
                kd.epm.emr.common.spread.model.DimMember m = new kd.epm.emr.common.spread.model.DimMember(mb.getNameString(), mb.getNumber(), null,
                        dimNumToIDimension(modelId, dimNum));
                m.setId(mb.getId());
                list.add(m);
            }
        }
        return list;
    }

    /** The sheet layout changes with its float lines, so a report with float areas keeps its own sheet. */
    public static boolean isNeedSaveSpreadJson(ISheetManager sm, kd.bos.form.IPageCache cache) {
        // Besides float areas, a page cache flag "spreadlayoutchanged" holding exactly "true" also
        // makes the sheet be kept.
        return sm.hasFloatAreaRange() || "true".equals(cache.get("spreadlayoutchanged"));
    }

    /** Colours the float ranges (or clears the colour when not marking). */
    public static void markSpecialCells(ISheetManager sm, kd.epm.emr.business.spread.SpreadEasyInvoker invoker, AskExcuteInfo info, boolean isMark) {
        java.util.Map<String, Object> style = new java.util.HashMap<>();
        // A null backColor is sent when not marking, which clears the colour.
        style.put("backColor", isMark ? "#FFF7E6" : null);
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            for (kd.epm.emr.business.template.areasetting.IFloatInfo f : a.getFloatInfos()) {
                kd.epm.epbs.common.util.RangeModel r = a.getFloatRange(f);
                // Each float range is sent as its top row, left column, row count and column
                // count.
                invoker.setStyle(r.getY_start(), r.getX_start(), r.getRowSize(), r.getColSize(), style);
            }
        }
    }

    /** Whether a field can be summed: a metric field of the business model (or, with no model, any field). */
    public static boolean isSupportSum(String fieldNum, kd.epm.epbs.common.model.bean.BizModelBean bizModel, Object area, boolean strict) {
        kd.epm.epbs.common.model.bean.IBizModelDim f = bizModel == null ? null : bizModel.getBizModelDim(fieldNum);
        // With no model, or a field the model lacks, the result is !strict: allowed when lenient,
        // refused when strict. A known field can be summed when it is a metric or is tied to a
        // dimension.
        return f == null ? !strict : f.isMetric() || f.getDimensionBean() != null;
    }

    /** The viewpoint fields of the area, and those of them that are summed over a scope. */
    public static kd.epm.epbs.common.util.Pair<java.util.Set<String>, java.util.Set<String>> getSumFieldsByViewPoint(
            kd.epm.epbs.common.model.bean.BizModelBean bizModel, IDataAreaSetting area) {
        java.util.Set<String> all = new java.util.LinkedHashSet<>();
        java.util.Set<String> sum = new java.util.LinkedHashSet<>();
        if (area != null) {
            for (kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry v : area.getAreaViewpointmembentry()) {
                all.add(v.getNumber());
                // A viewpoint field counts as summed when its scope says sum or holds more than
                // one scope. Fields with no scope appear only in the first set.
                if (v.getFieldScope() != null && (v.getFieldScope().isSum() || v.getFieldScope().getScopes().size() > 1)) {
                    sum.add(v.getNumber());
                }
            }
        }
        // Both sets keep the area's viewpoint order, and a null area gives two empty sets.
        return kd.epm.epbs.common.util.Pair.onePair(all, sum);
    }
}
