package kd.epm.emr.business.report.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.service.floatreport.AutoFloatInput;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.model.FloatCellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.report.model.AreaPageResult;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.Sheet;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.RangeModel;

/**
 * Float rows (or columns) of a report: each line of a float range holds one member of the float
 * dimension (kept in the user object "floatmember" of the line's first cell). Lines are filled
 * from the members that have stored data, or from members the user picked.
 */
public class AutoFloatServiceImpl {
    public static final String FLOAT_MEMBER = "floatmember";
    private final ISheetManager sm;
    private final ReportContext ctx;
    private final AutoFloatInput input;
    private final List<Map<String, Object>> pending = new ArrayList<>();

    public AutoFloatServiceImpl(ISheetManager sm, ReportContext ctx, AutoFloatInput input) {
        this.sm = sm;
        this.ctx = ctx;
        this.input = input;
    }

    private Sheet sheet() {
        return sm.getSheet();
    }

    private static boolean row(IFloatInfo f) {
        return f.getFloatType() != kd.epm.emr.common.template.enums.FloatTypeEnum.COL;
    }

    /** Fills the float lines of every area. */
    public void autoFloat() {
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            autoFloat(a, null);
        }
    }

    /** Fills the float lines of the area with the members of its float dimension that have data (one page of them when paged). */
    public void autoFloat(IDataAreaSetting area, AreaPageResult page) {
        for (IFloatInfo f : area.getFloatInfos()) {
            RangeModel r = area.getFloatRange(f);
            FloatCellInfo info = new FloatCellInfo(r.getY_start(), r.getX_start(), area, f);
            List<String> members = new ArrayList<>(storedMembers(area, info.getDimNum()));
            int lines = row(f) ? r.getRowSize() : r.getColSize();
            // more members than lines: the area is paged, a page of lines at a time (the page asked for, else the one shown)
            if (page == null && input != null && input.getPageCache() != null) {
                kd.epm.emr.common.report.model.MultiAreaPageResult shown = kd.epm.emr.business.report.service.PagingService.getMultiAreaPageResult(input.getPageCache());
                shown.setCurAreaId(area.getAreaRangeId());
                page = shown.getCurAreaPageResult();
            }
            AreaPageResult result = new AreaPageResult(area.getAreaRangeId(), page != null && page.getPageSize() > 0 ? page.getPageSize() : lines, members.size());
            result.setCurrentPage(page == null ? 1 : Math.max(1, Math.min(page.getCurrentPage(), result.getTotalPages())));
            if (result.isExitPage() && input != null && input.getPageCache() != null) {
                kd.epm.emr.business.report.service.PagingService.updateCurAreaPageResult(result, input.getPageCache());
            }
            int from = (result.getCurrentPage() - 1) * result.getPageSize();
            members = members.subList(Math.min(from, members.size()), Math.min(from + result.getPageSize(), members.size()));
            for (int i = 0; i < lines && i < members.size(); i++) {
                int mr = row(f) ? r.getY_start() + i : r.getY_start();
                int mc = row(f) ? r.getX_start() : r.getX_start() + i;
                mark(mr, mc, members.get(i));
                // the member cell shows the member (by name)
                kd.epm.epbs.common.model.bean.MemberBean mb = ctx == null ? null
                        : kd.epm.epbs.common.cache.EpbsThreadCache.findMemberBeanByNum(ctx.getModelId(), info.getDimNum(), null, members.get(i));
                sheet().getCell(mr, mc).setValue(mb == null ? members.get(i) : mb.getNameString());
                sheet().getCell(mr, mc).setUserObject("dimnumber", info.getDimNum());
            }
        }
    }

    /** The member numbers of a dimension in the stored data of this report in the area's business model. */
    private Set<String> storedMembers(IDataAreaSetting area, String dimNum) {
        Set<String> numbers = new LinkedHashSet<>();
        Long bizModelId = area.getBizModelId() != null ? area.getBizModelId() : ctx == null ? null : ctx.getBizModelId();
        BizModelBean bizModel = dimNum == null || bizModelId == null || ctx == null ? null : EmrModelCacheHelper.get(ctx.getModelId()).getBizModelById(bizModelId);
        if (bizModel == null || bizModel.getDynFormId() == null) {
            return numbers;
        }
        // Only this report's rows: as its cells take them, a page dimension has the report's member
        // (else the page's first) and a viewpoint dimension the area's member.
        Map<String, String> fixed = new HashMap<>();
        for (IPageDimensionEntry p : area.getPagemembentry()) {
            IDimensionMember m = ctx.getFilterMember(p.getNumber()) != null ? ctx.getFilterMember(p.getNumber()) : p.getMembers().isEmpty() ? null : p.getMembers().get(0);
            if (m != null) {
                fixed.put(p.getNumber(), m.getNumber());
            }
        }
        for (IViewPointDimensionEntry v : area.getAreaViewpointmembentry()) {
            if (v.getMember() != null) {
                fixed.put(v.getNumber(), v.getMember().getNumber());
            }
        }
        QFilter filter = null;
        for (IBizModelDim field : bizModel.getBizModelDimCollection(false)) {
            String m = field.getDimensionBean() == null ? null : fixed.get(field.getDimensionBean().getNumber());
            if (m != null) {
                filter = filter == null ? new QFilter(field.getNumber(), "=", m) : filter.and(new QFilter(field.getNumber(), "=", m));
            }
        }
        for (IBizModelDim field : bizModel.getBizModelDimCollection(false)) {
            if (field.getDimensionBean() != null && dimNum.equals(field.getDimensionBean().getNumber())) {
                for (DynamicObject row : QueryServiceHelper.query(bizModel.getDynFormId(), field.getNumber(), filter == null ? null : filter.toArray(), field.getNumber())) {
                    if (row.getString(field.getNumber()) != null) {
                        numbers.add(row.getString(field.getNumber()));
                    }
                }
            }
        }
        return numbers;
    }

    private void mark(int r, int c, String member) {
        Cell cell = sheet().getCell(r, c);
        cell.setUserObject(FLOAT_MEMBER, member);
    }

    /** Writes the picked members down (or across) the float range from the float cell; returns the range written. */
    public RangeModel fillFloatMembers(List<IDimMember> members, FloatCellInfo floatCellInfo, boolean multi) {
        IDataAreaSetting area = floatCellInfo.getIDataAreaSetting();
        RangeModel r = area.getFloatRange(floatCellInfo.getFloatInfo());
        boolean isRow = row(floatCellInfo.getFloatInfo());
        int n = Math.min(members.size(), isRow ? r.getRowSize() : r.getColSize());
        for (int i = 0; i < n; i++) {
            int rr = isRow ? r.getY_start() + i : r.getY_start();
            int cc = isRow ? r.getX_start() : r.getX_start() + i;
            mark(rr, cc, members.get(i).getNumber());
            pending.add(update(rr, cc, members.get(i).getName() == null ? members.get(i).getNumber() : members.get(i).getName()));
        }
        return isRow ? new RangeModel(r.getX_start(), r.getX_end(), r.getY_start(), r.getY_start() + Math.max(0, n - 1))
                : new RangeModel(r.getX_start(), r.getX_start() + Math.max(0, n - 1), r.getY_start(), r.getY_end());
    }

    /** A field value typed into a float line is kept as that line's member. */
    public void updateFloatFieldValues(FloatCellInfo floatCellInfo, Object value) {
        RangeModel r = floatCellInfo.getIDataAreaSetting().getFloatRange(floatCellInfo.getFloatInfo());
        boolean isRow = row(floatCellInfo.getFloatInfo());
        mark(isRow ? floatCellInfo.getRow() : r.getY_start(), isRow ? r.getX_start() : floatCellInfo.getCol(), value == null ? null : value.toString());
    }

    /** Empties the float ranges of the area (members and values). */
    public void clearFloatRelationData(IDataAreaSetting area) {
        for (IFloatInfo f : area.getFloatInfos()) {
            RangeModel r = area.getFloatRange(f);
            for (int i = r.getY_start(); i <= r.getY_end(); i++) {
                for (int j = r.getX_start(); j <= r.getX_end(); j++) {
                    Cell c = sheet().getCell(i, j);
                    c.setUserObject(FLOAT_MEMBER, null);
                    c.setValue(null);
                }
            }
        }
    }

    /** Float lines without a member are emptied, in every area. */
    public void clearNoDataRowOrColsForFloat() {
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            clearNoDataRowOrColsForFloat(a, false);
        }
    }

    public void clearNoDataRowOrColsForFloat(IDataAreaSetting area, boolean noReport) {
        for (IFloatInfo f : area.getFloatInfos()) {
            RangeModel r = area.getFloatRange(f);
            boolean isRow = row(f);
            int lines = isRow ? r.getRowSize() : r.getColSize();
            for (int i = 0; i < lines; i++) {
                int rr = isRow ? r.getY_start() + i : r.getY_start();
                int cc = isRow ? r.getX_start() : r.getX_start() + i;
                if (sheet().getCell(rr, cc).getUserObject(FLOAT_MEMBER) == null) {
                    int len = isRow ? r.getColSize() : r.getRowSize();
                    for (int k = 0; k < len; k++) {
                        sheet().getCell(isRow ? rr : r.getY_start() + k, isRow ? r.getX_start() + k : cc).setValue(null);
                    }
                }
            }
        }
    }

    private static Map<String, Object> update(int r, int c, Object v) {
        Map<String, Object> m = new java.util.HashMap<>(4);
        m.put("r", r);
        m.put("c", c);
        m.put("v", v);
        return m;
    }

    /** Sends the cell updates made so far to the sheet client. */
    public void startToInvoke() {
        if (!pending.isEmpty() && input != null && input.getPlugin() instanceof kd.bos.form.plugin.AbstractFormPlugin) {
            kd.bos.form.plugin.AbstractFormPlugin p = (kd.bos.form.plugin.AbstractFormPlugin) input.getPlugin();
            kd.epm.emr.business.spread.SpreadClientInvoker.invokeUpdataValueMethod(p.getView().getService(kd.bos.form.IClientViewProxy.class),
                    "report", new ArrayList<>(pending));
        }
        pending.clear();
    }
}
