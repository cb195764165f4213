/*
 * Carries the head values of a link mapping and answers whether the mapping applies to a given
 * scenario, process and entity. In each case, a scope with nothing picked means "all".
 * genDynamicObject writes the head into a new row of the mapping entity. Each scope is written
 * twice: as readable text in its display field, and with the whole object in byte form in
 * "scopedata". The scope lists are never null, because the setters replace null with an empty
 * list, so the stream code below needs no null checks.
 */
package kd.epm.emr.business.adjust.link;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.adjust.model.scope.DimensionVersionScope;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * The head of a link mapping (emr_linkmappingentity): number, name and where it applies
 * (scenarios, processes, entities, effective periods). The scopes are kept serialized in the
 * "scopedata" field, with their text in the display fields.
 */
public class LinkageMappingBaseInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String ENTITY = "emr_linkmappingentity";
    private Long id;
    private Long modelId;
    private Long bizModelId;
    private String number;
    private kd.bos.dataentity.entity.ILocaleString name;
    private String description;
    private DimensionVersionScope scenarioScope;
    private DimensionVersionScope processScope;
    private List<DimensionVersionScope> entityScopes = new ArrayList<>();
    private List<EffectivePeriod> effectivePeriods = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getModelId() { return modelId; }
    public void setModelId(Long modelId) { this.modelId = modelId; }
    public Long getBizModelId() { return bizModelId; }
    public void setBizModelId(Long bizModelId) { this.bizModelId = bizModelId; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public kd.bos.dataentity.entity.ILocaleString getName() { return name; }
    public void setName(kd.bos.dataentity.entity.ILocaleString name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public DimensionVersionScope getScenarioScope() { return scenarioScope; }
    public void setScenarioScope(DimensionVersionScope scenarioScope) { this.scenarioScope = scenarioScope; }
    public DimensionVersionScope getProcessScope() { return processScope; }
    public void setProcessScope(DimensionVersionScope processScope) { this.processScope = processScope; }
    public List<DimensionVersionScope> getEntityScopes() { return entityScopes; }
    /**
     * Null becomes an empty list, so isApplyEntity and genDynamicObject can stream the field
     * without checks.
     */
    public void setEntityScopes(List<DimensionVersionScope> entityScopes) { this.entityScopes = entityScopes == null ? new ArrayList<>() : entityScopes; }
    public List<EffectivePeriod> getEffectivePeriods() { return effectivePeriods; }
    /**
     * Null becomes an empty list, so getEffectivePeriodPlainString yields "" instead of failing.
     */
    public void setEffectivePeriods(List<EffectivePeriod> effectivePeriods) { this.effectivePeriods = effectivePeriods == null ? new ArrayList<>() : effectivePeriods; }

    /** The effective periods as text, e.g. "适用:所有年:12". */
    public String getEffectivePeriodPlainString() {
        // Each period becomes "applyText:year:periodId", and periods are joined with ";". An
        // effective year id of 0 prints the year scope's text instead of a number. For example,
        // year 0 with scope text "Y" and period 12 gives "A:Y:12", and a second period with year 5
        // and period 3 appends ";A:5:3". An empty list gives "".
        return effectivePeriods.stream().map(p -> p.getApplyType().getText() + ":"
                + (p.getEffectiveYearId() == 0L ? p.getYearScope().getText() : String.valueOf(p.getEffectiveYearId())) + ":" + p.getEffectivePeriodId())
                .collect(Collectors.joining(";"));
    }

    /** The members picked for the dimension type (scenario, process or entity). */
    public List<SelectedData> getDimensionMembers(DimTypeEnum type) {
        // Always returns a new list, so a caller may change it freely. A null scope, or any other
        // dimension type, yields an empty list.
        List<SelectedData> list = new ArrayList<>();
        if (type == DimTypeEnum.Scenario && scenarioScope != null) {
            list.addAll(scenarioScope.getSelectRangeList());
        } else if (type == DimTypeEnum.Process && processScope != null) {
            list.addAll(processScope.getSelectRangeList());
        } else if (type == DimTypeEnum.Entity) {
            // Every entity scope adds its picks, so members picked in several scopes appear more
            // than once.
            entityScopes.forEach(s -> list.addAll(s.getSelectRangeList()));
        }
        return list;
    }

    /** Applies to every scenario when none is picked. */
    public boolean isApplyScene(Long scenarioId) {
        // The checks short-circuit in order. A null scope or an empty pick list returns true
        // before contains is ever called.
        return scenarioScope == null || scenarioScope.getSelectRangeList().isEmpty() || scenarioScope.contains(scenarioId);
    }

    /** Applies to every process when none is picked. */
    public boolean isApplyProcess(Long processId) {
        // Uses the same order as isApplyScene: missing or empty scope means true, and only
        // otherwise is membership tested.
        return processScope == null || processScope.getSelectRangeList().isEmpty() || processScope.contains(processId);
    }

    /** Applies to every entity when none is picked; else the entity must be within a scope of its dimension. */
    public boolean isApplyEntity(Long entityDimId, Long viewId, String entityNumber) {
        if (entityScopes.isEmpty()) {
            return true;
        }
        // A null or 0 dimension id matches scopes of any dimension. Otherwise, only scopes of that
        // dimension are checked. Membership is tested by entity number, not id. For example,
        // dimension 0 and number "E1" are accepted if any scope contains "E1".
        return entityScopes.stream().anyMatch(s -> (entityDimId == null || entityDimId == 0L || s.getDimId().equals(entityDimId)) && s.containsNumber(entityNumber));
    }

    /** A new head row of the mapping (its link rows are added by the caller). */
    public DynamicObject genDynamicObject() {
        // Builds a new unsaved row and sets "id" from this object. A null id is passed through as
        // it stands.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("id", id);
        row.set("model", modelId);
        row.set("bizmodel", bizModelId);
        row.set("number", number);
        row.set("name", name);
        row.set("description", description);
        // A missing scope writes an empty string rather than null into the display field.
        row.set("scenarioset", scenarioScope == null ? "" : scenarioScope.toPlantString());
        row.set("processset", processScope == null ? "" : processScope.toPlantString());
        // Entity scopes are joined with ";" and an empty list writes "".
        row.set("applyentity", entityScopes.stream().map(DimensionVersionScope::toPlantString).collect(Collectors.joining(";")));
        row.set("effectiveperiod", getEffectivePeriodPlainString());
        // Serializes the whole head, including every scope and period. The display fields above
        // are text only and cannot rebuild the scopes, so this field is the one that carries them.
        row.set("scopedata", ObjectSerialUtil.toByteSerialized(this));
        return row;
    }
}
