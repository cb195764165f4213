/*
 * Holds the state one report or template design works in: the fixed model id and business model
 * id, plus the report, scheme, sheet, main-dimension members and display settings that pages set
 * afterwards. forArea derives a context for one cell, taking its business model from the data area
 * that contains the cell and sharing most other state with this one. getFilterMember turns a
 * stored main-dimension record into a dimension member, which SheetManager.transFilterDimMem
 * writes into page entries. The currency and process dimension numbers are looked up in the model
 * cache on every call rather than stored.
 */
package kd.epm.emr.business.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.util.Tuple;

/** What a report (or a template being designed) runs in: model, business model, report, scheme, main dimension and its members. */
public class ReportContext implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Final, so a context for another model needs a new object; forArea carries it over unchanged.
     */
    private final long modelId;
    /**
     * May be null; forArea compares each area's business model against it with equals.
     */
    private final Long bizModelId;
    private long reportId;
    private long rptSchemeId;
    private String mainDimNum;
    private String sheetName;
    private boolean mergeOffset;
    /**
     * Keyed by dimension number; setMainDimMemMap swaps a null map for an empty one, so
     * getFilterMember can always call get on it.
     */
    private Map<String, ReportRecordDimMember> mainDimMemMap = new HashMap<>();
    private Tuple<Object, Long, Long> templateInfo;
    /**
     * Final list that callers append to through getMessages; it is never replaced.
     */
    private final List<String> messages = new ArrayList<>();
    private FloatMemberDisplayEnum displayEnum = FloatMemberDisplayEnum.NAME;

    /**
     * Leaves reportId at 0 until setReportId is called.
     */
    public ReportContext(long modelId, Long bizModelId) {
        this(modelId, bizModelId, 0L);
    }

    public ReportContext(long modelId, Long bizModelId, long reportId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.reportId = reportId;
    }

    public long getModelId() { return modelId; }

    /**
     * Scans the model's dimensions from EpbsModelCacheHelper in collection order and returns the
     * number of the first one whose type matches. Dimensions with no type are skipped, and null
     * comes back when none match.
     */
    private String dimOfType(kd.epm.epbs.common.enums.model.DimTypeEnum type) {
        for (kd.epm.epbs.common.model.bean.DimensionBean d : kd.epm.epbs.common.model.cache.EpbsModelCacheHelper.get(modelId).getDimensionCollection()) {
            if (d.getDimType() != null && d.getDimType().getDimTypeEnum() == type) {
                return d.getNumber();
            }
        }
        return null;
    }

    /** The currency dimension of the model. */
    public String getCurrencyDim() { return dimOfType(kd.epm.epbs.common.enums.model.DimTypeEnum.Currency); }
    /** The process dimension of the model. */
    public String getProcessDim() { return dimOfType(kd.epm.epbs.common.enums.model.DimTypeEnum.Process); }
    /** Whether the report shows merge offsets (set by the pages that open one). */
    public boolean isMergeOffset() { return mergeOffset; }
    public void setMergeOffset(boolean mergeOffset) { this.mergeOffset = mergeOffset; }
    public Long getBizModelId() { return bizModelId; }
    public long getReportId() { return reportId; }
    public void setReportId(long reportId) { this.reportId = reportId; }
    public long getRptSchemeId() { return rptSchemeId; }
    public void setRptSchemeId(long rptSchemeId) { this.rptSchemeId = rptSchemeId; }
    public String getSheetName() { return sheetName; }
    public void setSheetName(String sheetName) { this.sheetName = sheetName; }
    public String getMainDimNum() { return mainDimNum; }
    public void setMainDimNum(String mainDimNum) { this.mainDimNum = mainDimNum; }
    public Map<String, ReportRecordDimMember> getMainDimMemMap() { return mainDimMemMap; }
    public void setMainDimMemMap(Map<String, ReportRecordDimMember> map) { mainDimMemMap = map == null ? new HashMap<>() : map; }
    public Tuple<Object, Long, Long> getTemplateInfo() { return templateInfo; }
    public void setTemplateInfo(Tuple<Object, Long, Long> templateInfo) { this.templateInfo = templateInfo; }
    public List<String> getMessages() { return messages; }
    private AreaContext areaContext;
    /**
     * The context of one cell: this report's context, but with the business model of the data area
     * the cell lies in (this context itself outside the areas, or when the area names no business model).
     */
    public ReportContext forArea(kd.epm.emr.business.template.ISheetManager sm, int r, int c) {
        // Areas are checked in list order, so when areas overlap, the first one that contains the
        // cell decides.
        for (kd.epm.emr.business.template.areasetting.IDataAreaSetting a : sm.getAreaRanges()) {
            if (new kd.epm.epbs.common.util.RangeModel(a.getAreaRange()).checkIsInArea(r, c)) {
                Long id = a.getBizModelId();
                // A missing, zero or identical business model needs no new context, so the same
                // object is returned.
                if (id == null || id == 0L || id.equals(bizModelId)) {
                    return this;
                }
                // Example: this context has business model 10 and the cell's area names 20, which
                // gives a copy with 20 and every other field carried over.
                ReportContext copy = new ReportContext(modelId, id, reportId);
                copy.rptSchemeId = rptSchemeId;
                copy.mainDimNum = mainDimNum;
                copy.sheetName = sheetName;
                copy.mergeOffset = mergeOffset;
                // The map, the template info and the area context are shared by reference, so
                // changes made to them through the copy also show in this context.
                copy.mainDimMemMap = mainDimMemMap;
                copy.templateInfo = templateInfo;
                copy.displayEnum = displayEnum;
                copy.areaContext = areaContext;
                // The copy gets its own message list: existing messages are copied in, and
                // messages added later to either list stay apart.
                copy.messages.addAll(messages);
                return copy;
            }
        }
        return this;
    }
    /** The merge-offset context of the report's area, or null. */
    public AreaContext getAreaContext() { return areaContext; }
    public void setAreaContext(AreaContext areaContext) { this.areaContext = areaContext; }
    /** Dimensions whose data take a from-entity, and entity dimension -> its from-entity dimension. */
    public static class AreaContext implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * LinkedHashSet keeps insertion order and drops duplicates; both collections are final and
         * are filled through their getters.
         */
        private final java.util.Set<String> needFromDims = new java.util.LinkedHashSet<>();
        private final Map<String, String> entityToFromEntityMap = new HashMap<>();
        public java.util.Set<String> getNeedFromDims() { return needFromDims; }
        public Map<String, String> getEntityToFromEntityMap() { return entityToFromEntityMap; }
    }
    public FloatMemberDisplayEnum getDisplayEnum() { return displayEnum; }
    public void setDisplayEnum(FloatMemberDisplayEnum displayEnum) { this.displayEnum = displayEnum; }

    /** The member the report has for a dimension (from its main-dimension members), or null. */
    public IDimensionMember getFilterMember(String dimNum) {
        // Builds a fresh EmrDefaultDimMember on every call from the stored record's id, name,
        // number and view, so changes to the result do not reach mainDimMemMap.
        ReportRecordDimMember m = mainDimMemMap.get(dimNum);
        if (m == null) {
            return null;
        }
        EmrDefaultDimMember member = new EmrDefaultDimMember(m.getId(), m.getName(), m.getNumber(), 0);
        member.setViewId(m.getViewId());
        member.setViewNumber(m.getViewNumber());
        return member;
    }
}
