/*
 * Resolves one sheet cell into the dimension members and field values that address its data. The
 * report constructor finds the first data area holding the cell and, through collect, fills the
 * maps in a fixed order. Row and column headers come first, then the float line's member, then
 * page and viewpoint entries. Last, the row and column members are copied into allDimMem so they
 * win over page and viewpoint values. The ad-hoc constructor reads the analysis sheet's own
 * headers instead and leaves areaSetting null. The getters hand out the live maps and lists.
 */
package kd.epm.emr.business.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.RangeModel;

/**
 * What one sheet cell stands for: its data area and, from the area's headers, page and viewpoint,
 * the member of each dimension (or the condition of each field) it holds data for.
 */
public class CellInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Zero-based sheet row and column of the cell. Offsets from an area's start are computed from
     * them.
     */
    private final int r;
    private final int c;
    private final ReportContext context;
    private final boolean isReport;
    private IDataAreaSetting areaSetting;
    private Object val;
    /** dimension or field -> member number from the row and column headers. */
    private final Map<String, String> rcDimMem = new LinkedHashMap<>();
    private final Map<String, String> rcDimMemName = new LinkedHashMap<>();
    /**
     * Field numbers of a relation model with the member number or fixed value. This covers
     * viewpoint field scopes too, whose value may be null.
     */
    private final Map<String, Object> rcFieldMem = new LinkedHashMap<>();
    /**
     * Header entries whose header object carries a field scope. These go here instead of into the
     * member maps.
     */
    private final Map<String, IScopeInfo> fieldScopes = new LinkedHashMap<>();
    private final List<String> pageDims = new ArrayList<>();
    private final List<String> viewDims = new ArrayList<>();
    /**
     * Every dimension with its member number: page, then viewpoint, then row and column, with
     * later puts replacing earlier ones.
     */
    private final Map<String, String> allDimMem = new LinkedHashMap<>();
    private boolean isFloat;
    /**
     * Set when the cell is the dimension member cell of a float line. Such a cell is excluded from
     * isMDCell.
     */
    private boolean floatHeader;

    public CellInfo(int r, int c, ISheetManager sm, ReportContext context, boolean isReport) {
        this.r = r;
        this.c = c;
        // The context is replaced by what forArea gives for this cell only when both context and
        // sheet manager are present. Otherwise it is kept as passed.
        this.context = context == null || sm == null ? context : context.forArea(sm, r, c);
        this.isReport = isReport;
        Cell cell = sm.getSheet().getCellNotAdd(r, c);
        val = cell == null ? null : cell.getValue();
        // The first area in the sheet manager's order whose range holds the cell wins. With
        // overlapping areas, that order decides.
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            if (new RangeModel(a.getAreaRange()).checkIsInArea(r, c)) {
                areaSetting = a;
                break;
            }
        }
        // A cell outside every area keeps empty maps and a null areaSetting, so isEffectiveCell is
        // false.
        if (areaSetting != null) {
            collect(sm);
        }
    }

    /**
     * A cell of an ad-hoc analysis sheet: its row and column members come from the sheet's headers
     * (a relation model's fields, else dimensions), its page members from pvMap; fieldFilters (may be
     * null) adds fixed field values.
     */
    public CellInfo(int r, int c, kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet sheet, ReportContext context,
            Map<String, kd.epm.emr.business.bizstatus.model.SimpleDimMember> pvMap, Map<String, Object> fieldFilters, boolean isRelation) {
        this.r = r;
        this.c = c;
        this.context = context;
        this.isReport = false;
        Cell cell = sheet.getCellNotAdd(r, c);
        val = cell == null ? null : cell.getValue();
        // Uses the header object at this row and the one at this column. A missing header,
        // returned as null, adds nothing.
        for (kd.epm.emr.common.spread.sheet.HeadObject o : new kd.epm.emr.common.spread.sheet.HeadObject[] {sheet.getRowHeader().get(r, false), sheet.getColHeader().get(c, false)}) {
            for (Map.Entry<String, kd.epm.emr.common.spread.sheet.IHeadVo> e : o == null ? new LinkedHashMap<String, kd.epm.emr.common.spread.sheet.IHeadVo>().entrySet() : o.getAllMemberMap().entrySet()) {
                kd.epm.emr.common.spread.sheet.IHeadVo vo = e.getValue();
                // A relation header item is unwrapped to its dimension member, so both kinds are
                // read through the same number and name.
                kd.epm.emr.common.spread.sheet.MutilHeadVo m = vo instanceof kd.epm.emr.common.spread.sheet.RelationHeadVo
                        ? ((kd.epm.emr.common.spread.sheet.RelationHeadVo) vo).getDimMember() : (kd.epm.emr.common.spread.sheet.MutilHeadVo) vo;
                if (isRelation) {
                    rcFieldMem.put(e.getKey(), m.getNumber());
                } else {
                    rcDimMem.put(e.getKey(), m.getNumber());
                }
                rcDimMemName.put(e.getKey(), m.getName() == null ? m.getNumber() : m.getName());
            }
        }
        if (fieldFilters != null) {
            // Added after the headers, so a fixed field value replaces a header value under the
            // same key.
            rcFieldMem.putAll(fieldFilters);
        }
        if (pvMap != null) {
            pvMap.forEach((k, v) -> {
                pageDims.add(k);
                allDimMem.put(k, v.getNumber());
            });
        }
        allDimMem.putAll(rcDimMem);
        // True only for a non-relation sheet that gave at least one row or column member. A cell
        // with none is not reported as multidimensional.
        analysisMD = !isRelation && !rcDimMem.isEmpty();
    }

    /** An ad-hoc analysis cell of a multidimensional model. */
    private boolean analysisMD;

    private void collect(ISheetManager sm) {
        RangeModel range = new RangeModel(areaSetting.getAreaRange());
        // The header object index is the offset inside the area. For an area starting at row 3, a
        // cell at row 5 uses index 2. Out-of-range indices give null and are skipped in headers.
        headers(areaSetting.getRowHeaders(), r - range.getY_start());
        // In relation list mode the column header object at index 1 is always used, whatever the
        // column.
        headers(areaSetting.getColHeaders(), areaSetting.isRelationListMode() ? 1 : c - range.getX_start());
        // Runs after headers so the float line's member replaces the header member of the same
        // field.
        floatLineMember(sm);
        for (IPageDimensionEntry p : areaSetting.getPagemembentry()) {
            pageDims.add(p.getNumber());
            // A member chosen in the context takes precedence over the page entry's first member.
            // With neither, the dimension is listed in pageDims but has no member.
            if (context != null && context.getFilterMember(p.getNumber()) != null) {
                allDimMem.put(p.getNumber(), context.getFilterMember(p.getNumber()).getNumber());
            } else if (!p.getMembers().isEmpty()) {
                allDimMem.put(p.getNumber(), p.getMembers().get(0).getNumber());
            }
        }
        for (IViewPointDimensionEntry v : areaSetting.getAreaViewpointmembentry()) {
            viewDims.add(v.getNumber());
            IDimensionMember m = v.getMember();
            if (m != null) {
                allDimMem.put(v.getNumber(), m.getNumber());
            } else if (v.getFieldScope() != null) {
                // With no member, a viewpoint field scope contributes its first scope value, or
                // null when the scope list is empty.
                rcFieldMem.put(v.getNumber(), v.getFieldScope().getScopes().isEmpty() ? null : v.getFieldScope().getScopes().get(0).getValue());
            }
        }
        // Done last so row and column members override page and viewpoint members for the same
        // dimension.
        allDimMem.putAll(rcDimMem);
        isFloat = sm.getFloatCellInfo(r, c) != null;
    }

    /** In a float line the float header's member is the line's (kept on the line's first cell), not the float header object. */
    private void floatLineMember(ISheetManager sm) {
        FloatCellInfo f = sm.getFloatCellInfo(r, c);
        if (f == null) {
            return;
        }
        // the line's member cell (its float header): no data cell
        floatHeader = FloatCellInfo.isDimField(f);
        RangeModel fr = areaSetting.getFloatRange(f.getFloatInfo());
        boolean isRow = f.getFloatInfo().getFloatType() != kd.epm.emr.common.template.enums.FloatTypeEnum.COL;
        // A row float reads the line's first cell in the same row, at the float range's first
        // column. A column float reads the same column, at the range's first row. For a row float
        // starting at column 2, cell (7,5) reads (7,2).
        int hr = isRow ? r : fr.getY_start();
        int hc = isRow ? fr.getX_start() : c;
        Cell first = sm.getSheet().getCellNotAdd(hr, hc);
        Object member = first == null ? null : first.getUserObject(kd.epm.emr.business.report.impl.AutoFloatServiceImpl.FLOAT_MEMBER);
        FloatCellInfo head = new FloatCellInfo(hr, hc, areaSetting, f.getFloatInfo());
        // Nothing is recorded when the first cell holds no float member or its header has no
        // number.
        if (member != null && head.getFieldNum() != null) {
            rcDimMem.put(head.getFieldNum(), member.toString());
            rcDimMemName.put(head.getFieldNum(), member.toString());
        }
    }

    private void headers(List<IHeaderInfo> headers, int idx) {
        for (IHeaderInfo h : headers) {
            IHeaderObject o = idx >= 0 && idx < h.getHeaderObjects().size() ? h.getHeaderObjects().get(idx) : null;
            // Property headers and missing header objects add nothing to any map.
            if (o == null || h.isProperty()) {
                continue;
            }
            if (o.getScopeInfo() != null && o.getScopeInfo().getFieldScope() != null) {
                fieldScopes.put(h.getNumber(), o.getScopeInfo());
            } else if (h.isDimension()) {
                rcDimMem.put(h.getNumber(), o.getNumber());
                rcDimMemName.put(h.getName() == null ? h.getNumber() : h.getName(), o.getName() == null ? o.getNumber() : o.getName());
            } else {
                rcFieldMem.put(h.getNumber(), o.getNumber());
                rcDimMemName.put(h.getName() == null ? h.getNumber() : h.getName(), o.getName() == null ? o.getNumber() : o.getName());
            }
        }
    }

    /** "Business model" for a multidimensional model, "relation model" otherwise: the caption of its field list. */
    public static String getBizModelTypeName(BizModelBean bizModel) {
        return bizModel != null && bizModel.isRelationModel()
                ? ResManager.loadKDString("关系模型字段", "CellInfo_0", "epm-emr-business")
                : ResManager.loadKDString("多维模型维度", "CellInfo_1", "epm-emr-business");
    }

    /** The row and column members of the cell as "dimension: member; ..." (empty outside the areas). */
    public String getRCDimMemberMessage() {
        StringBuilder sb = new StringBuilder();
        // With insertion order kept, {"Entity":"E1","Account":"A1"} becomes "Entity: E1; Account:
        // A1". No separator goes before the first pair.
        rcDimMemName.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "; ").append(k).append(": ").append(v));
        return sb.toString();
    }

    /** Every dimension's member of the cell as "dimension: member; ...". */
    public String getAllDimMemberMessage() {
        StringBuilder sb = new StringBuilder();
        allDimMem.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "; ").append(k).append(": ").append(v));
        return sb.toString();
    }

    public int getR() { return r; }
    public int getC() { return c; }
    public ReportContext getContext() { return context; }
    /**
     * Returns 0 when the cell was built without a context.
     */
    public long getModelId() { return context == null ? 0L : context.getModelId(); }
    public IDataAreaSetting getAreaSetting() { return areaSetting; }
    public String getAreaId() { return areaSetting == null ? null : areaSetting.getAreaRangeId(); }
    public Object getVal() { return val; }
    public String getFieldNum() {
        // The first metric of a relation area, or null for multidimensional areas, for cells
        // outside areas and for areas with no metrics.
        return areaSetting != null && areaSetting.isRelation() && !areaSetting.getRelationAreaInfo().getMetrics().isEmpty()
                ? areaSetting.getRelationAreaInfo().getMetrics().get(0) : null;
    }
    public Map<String, String> getAllDimMemMap() { return allDimMem; }
    /** Every dimension's member of the cell as a simple member (dimension, number, and the view of a page or viewpoint member). */
    public Map<String, kd.epm.emr.business.bizstatus.model.SimpleDimMember> exchangeDimMem() {
        Map<String, kd.epm.emr.business.bizstatus.model.SimpleDimMember> map = new LinkedHashMap<>();
        // A new map on each call, unlike getAllDimMemMap, which returns the cell's own map.
        allDimMem.forEach((k, v) -> map.put(k, new kd.epm.emr.business.bizstatus.model.SimpleDimMember(k, v)));
        return map;
    }
    /** The row and column members of the cell as simple members. */
    public Map<String, kd.epm.emr.business.bizstatus.model.SimpleDimMember> getDimMemberMap() {
        Map<String, kd.epm.emr.business.bizstatus.model.SimpleDimMember> map = new LinkedHashMap<>();
        rcDimMem.forEach((k, v) -> map.put(k, new kd.epm.emr.business.bizstatus.model.SimpleDimMember(k, v)));
        return map;
    }
    public Map<String, Object> getRCFieldMemMap() { return rcFieldMem; }
    public Map<String, IScopeInfo> getFieldScopeMap() { return fieldScopes; }
    public List<String> getPageDims() { return pageDims; }
    public List<String> getViewDims() { return viewDims; }
    /**
     * Returns the same list as getViewDims.
     */
    public List<String> getVpDims() { return viewDims; }
    public boolean isFloat() { return isFloat; }
    public boolean isRelation() { return areaSetting != null && areaSetting.isRelation(); }
    /**
     * An ad-hoc multidimensional cell counts without an area. A report cell counts when its area
     * is not relational and the cell is no float header.
     */
    public boolean isMDCell() { return analysisMD || (areaSetting != null && !areaSetting.isRelation() && !floatHeader); }
    public boolean isEffectiveCell() { return areaSetting != null; }
    public boolean isNoPerm() { return false; }
    public boolean isAnalytics() { return !isReport; }

    /** Whether the year or period of the cell is a variable (current period and the like). */
    public boolean hasPeriodVar() {
        // Only the Period dimension is checked here, not Year.
        return getYearOrPeriodDimNum(true) != null;
    }

    /** The period (or year) dimension of the cell whose member is a variable, else null. */
    public String getYearOrPeriodDimNum(boolean isPeriod) {
        String dim = isPeriod ? "Period" : "Year";
        String m = allDimMem.get(dim);
        // Looks up the member by the fixed numbers "Period" or "Year". A member "$X" under
        // "Period" returns "Period", while a plain member or a missing one returns null.
        return m != null && m.startsWith("$") ? dim : null;
    }
}
