/*
 * Holds the head of a manual adjustment as plain fields, on top of SpreadDynaEntityObject, which
 * keeps its id. loadDynaObj2Model copies a stored row in: references are reduced to ids, and a
 * missing id becomes 0 (creator excepted). genDynamicObject writes the same fields back, under the
 * same field names, into a new row of the business model's head form. The running-time layout is
 * untouched by both, so it keeps its own state.
 */
package kd.epm.emr.business.adjust.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.common.adjust.model.entity.SpreadDynaEntityObject;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.epbs.common.model.bean.DimensionBean;

/** The head of a manual adjustment (emr_rptadjust) as its page edits it. */
public class AdjustManualModel extends SpreadDynaEntityObject {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    private Long bizModelId;
    private Long scenarioId;
    private Long yearId;
    private Long periodId;
    private Long processId;
    private Long currencyId;
    private Long entityDimId;
    private Long belongSubject;
    private Long catalogId;
    private String number;
    private Object name;
    private String description;
    private String entrySource;
    private String balancetype;
    private String linkCreateType;
    private String status;
    private String sourceType;
    private Long creatorId;
    private Date createTime;
    /**
     * Starts as an empty layout, so getRunningTimePageLayout is non-null unless a caller sets
     * null.
     */
    private AdjustRunningTimePageLayout runningTimePageLayout = new AdjustRunningTimePageLayout();

    public Long getModelId() { return modelId; }
    public void setModelId(Long modelId) { this.modelId = modelId; }
    public Long getBizModelId() { return bizModelId; }
    public void setBizModelId(Long bizModelId) { this.bizModelId = bizModelId; }
    public Long getScenarioId() { return scenarioId; }
    public void setScenarioId(Long scenarioId) { this.scenarioId = scenarioId; }
    public Long getYearId() { return yearId; }
    public void setYearId(Long yearId) { this.yearId = yearId; }
    public Long getPeriodId() { return periodId; }
    public void setPeriodId(Long periodId) { this.periodId = periodId; }
    public Long getProcessId() { return processId; }
    public void setProcessId(Long processId) { this.processId = processId; }
    public Long getCurrencyId() { return currencyId; }
    public void setCurrencyId(Long currencyId) { this.currencyId = currencyId; }
    public Long getEntityDimId() { return entityDimId; }
    public void setEntityDimId(Long entityDimId) { this.entityDimId = entityDimId; }
    public Long getBelongSubject() { return belongSubject; }
    public void setBelongSubject(Long belongSubject) { this.belongSubject = belongSubject; }
    public Long getCatalogId() { return catalogId; }
    public void setCatalogId(Long catalogId) { this.catalogId = catalogId; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public Object getName() { return name; }
    public void setName(Object name) { this.name = name; }
    /**
     * A null name gives "". Anything else goes through String.valueOf, including a locale object.
     */
    public String getNameString() { return name == null ? "" : String.valueOf(name); }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getEntrySource() { return entrySource; }
    public void setEntrySource(String entrySource) { this.entrySource = entrySource; }
    public String getBalancetype() { return balancetype; }
    public void setBalancetype(String balancetype) { this.balancetype = balancetype; }
    public String getLinkCreateType() { return linkCreateType; }
    public void setLinkCreateType(String linkCreateType) { this.linkCreateType = linkCreateType; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getSourceType() { return sourceType; }
    public void setSourceType(String sourceType) { this.sourceType = sourceType; }
    public Long getCreatorId() { return creatorId; }
    public void setCreatorId(Long creatorId) { this.creatorId = creatorId; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public AdjustRunningTimePageLayout getRunningTimePageLayout() { return runningTimePageLayout; }
    public void setRunningTimePageLayout(AdjustRunningTimePageLayout layout) { this.runningTimePageLayout = layout; }

    /** The process member of the head; null when the business model has no process dimension. */
    public MemberBean getProcessBean() {
        // Returns null when there is no process dimension or no process id. A process id of 0, as
        // set by loadDynaObj2Model for a missing process, is still looked up.
        DimensionBean process = AdjustMainDimProvider.getMainDimByDimType(modelId, bizModelId, DimTypeEnum.Process);
        return process == null || processId == null ? null : EpbsThreadCache.findMemberBeanById(modelId, process.getNumber(), processId);
    }

    /** Takes the values of a stored head row. */
    public void loadDynaObj2Model(DynamicObject row) {
        // The other fields go through id(), which reduces a reference object to its id and turns
        // null or blank values into 0. This keeps the ids non-null after loading.
        setId(row.getLong("id"));
        modelId = id(row.get("model"));
        bizModelId = id(row.get("bizmodel"));
        scenarioId = id(row.get("scenario"));
        yearId = id(row.get("year"));
        periodId = id(row.get("period"));
        processId = id(row.get("process"));
        currencyId = id(row.get("currency"));
        // The "subjecttype" field becomes entityDimId, and genDynamicObject writes it back to the
        // same field.
        entityDimId = id(row.get("subjecttype"));
        belongSubject = id(row.get("belongsubject"));
        catalogId = id(row.get("adjustcatalog"));
        number = row.getString("number");
        name = row.get("name");
        description = row.getString("description");
        entrySource = row.getString("entrysource");
        balancetype = row.getString("balancetype");
        linkCreateType = row.getString("linkcreatetype");
        status = row.getString("status");
        sourceType = row.getString("sourcetype");
        // Unlike the other ids, a missing creator stays null rather than becoming 0.
        creatorId = row.get("creator") == null ? null : id(row.get("creator"));
        createTime = row.getDate("createtime");
    }

    /** A head row of the business model's head form carrying these values (see loadDynaObj2Model). */
    public DynamicObject genDynamicObject() {
        // The head form number is looked up from modelId and bizModelId, so both must be set
        // before this call.
        DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(
                kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper.queryHeadFormNum(modelId, bizModelId));
        row.set("id", getId());
        row.set("model", modelId);
        row.set("bizmodel", bizModelId);
        row.set("scenario", scenarioId);
        row.set("year", yearId);
        row.set("period", periodId);
        row.set("process", processId);
        row.set("currency", currencyId);
        row.set("subjecttype", entityDimId);
        row.set("belongsubject", belongSubject);
        row.set("adjustcatalog", catalogId);
        row.set("number", number);
        // Writes the name object exactly as it was loaded, which may be a locale value, not the
        // text of getNameString.
        row.set("name", name);
        row.set("description", description);
        row.set("entrysource", entrySource);
        row.set("balancetype", balancetype);
        row.set("linkcreatetype", linkCreateType);
        row.set("status", status);
        row.set("sourcetype", sourceType);
        row.set("creator", creatorId);
        row.set("createtime", createTime);
        return row;
    }

    /**
     * A DynamicObject reference yields its "id" value, and null or whitespace yields 0. Any other
     * value is trimmed and parsed, so " 42 " becomes 42, while non-numeric text throws
     * NumberFormatException.
     */
    private static Long id(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v == null || String.valueOf(v).trim().isEmpty() ? 0L : Long.valueOf(String.valueOf(v).trim());
    }
}
