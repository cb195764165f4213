/*
 * Groups the settings of one derivation rule: the data model and its scope, the update and
 * derivation types, association settings with their source filters, condition rows, target values,
 * a mapping relation and the target dimension or field. Choices such as derivationType,
 * associatedObject and associatedMultiValue are kept as strings that match the codes of the enums
 * in derivationrule.enums, not as enum constants. Getters return the held lists and objects
 * themselves, and setters store the given references, so a caller's later changes show up in the
 * bean. Nothing here validates how the fields combine.
 */
package kd.epm.emr.business.rules.derivationrule.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.filter.FilterCondition;
import kd.epm.epbs.business.rules.models.RuleScopeDim;

/** A dimension derivation rule as its editor page holds it (stored as the logic expression). */
public class DerivationRulePageVO implements Serializable {
    /**
     * The long ids here, in emrBizModel and in mappingRelation, are 0 until set.
     */
    private long dataModel;
    private String dataModelScope;
    /**
     * The scope and filter lists start null, unlike the three row lists below.
     */
    private List<RuleScopeDim> dataModelScopeValue;
    private String updateType;
    /**
     * Holds a DerivationTypeEnum code as a plain string, and nothing here checks that the code
     * exists.
     */
    private String derivationType;
    /**
     * Holds an AssociatedObjectTypeEnum code, which AssociatedObjectTypeEnum.getByValue resolves;
     * an unknown code gives null there.
     */
    private String associatedObject;
    /**
     * Holds an AssociatedMultiValueEnum code as a plain string.
     */
    private String associatedMultiValue;
    /**
     * The three row lists start empty rather than null. Their setters still accept null, so
     * readers should not assume a non-null list after a set.
     */
    private List<DerivationAssociatedConditionVO> derivationAssociatedConditions = new ArrayList<>();
    private List<DerivationTargetValueVO> derivationTargetValues = new ArrayList<>();
    private List<DerivationExpressionVO> derivationExpressions = new ArrayList<>();
    private long emrBizModel;
    private List<RuleScopeDim> emrBizModelFilter;
    private String entityObject;
    /**
     * A platform filter condition object, held by reference and null until set.
     */
    private FilterCondition entityObjectFilter;
    private long mappingRelation;
    /**
     * Kept as two strings, the choice of target and its value, each null until set.
     */
    private String targetDimensionOrField;
    private String targetDimensionOrFieldValue;


    public long getDataModel() {
        return dataModel;
    }

    public void setDataModel(long dataModel) {
        this.dataModel = dataModel;
    }

    public String getDataModelScope() {
        return dataModelScope;
    }

    public void setDataModelScope(String dataModelScope) {
        this.dataModelScope = dataModelScope;
    }

    public List<RuleScopeDim> getDataModelScopeValue() {
        return dataModelScopeValue;
    }

    public void setDataModelScopeValue(List<RuleScopeDim> dataModelScopeValue) {
        this.dataModelScopeValue = dataModelScopeValue;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public String getDerivationType() {
        return derivationType;
    }

    public void setDerivationType(String derivationType) {
        this.derivationType = derivationType;
    }

    public String getAssociatedObject() {
        return associatedObject;
    }

    public void setAssociatedObject(String associatedObject) {
        this.associatedObject = associatedObject;
    }

    public String getAssociatedMultiValue() {
        return associatedMultiValue;
    }

    public void setAssociatedMultiValue(String associatedMultiValue) {
        this.associatedMultiValue = associatedMultiValue;
    }

    public List<DerivationAssociatedConditionVO> getDerivationAssociatedConditions() {
        return derivationAssociatedConditions;
    }

    public void setDerivationAssociatedConditions(List<DerivationAssociatedConditionVO> derivationAssociatedConditions) {
        this.derivationAssociatedConditions = derivationAssociatedConditions;
    }

    public List<DerivationTargetValueVO> getDerivationTargetValues() {
        return derivationTargetValues;
    }

    public void setDerivationTargetValues(List<DerivationTargetValueVO> derivationTargetValues) {
        this.derivationTargetValues = derivationTargetValues;
    }

    public List<DerivationExpressionVO> getDerivationExpressions() {
        return derivationExpressions;
    }

    public void setDerivationExpressions(List<DerivationExpressionVO> derivationExpressions) {
        this.derivationExpressions = derivationExpressions;
    }

    public long getEmrBizModel() {
        return emrBizModel;
    }

    public void setEmrBizModel(long emrBizModel) {
        this.emrBizModel = emrBizModel;
    }

    public List<RuleScopeDim> getEmrBizModelFilter() {
        return emrBizModelFilter;
    }

    public void setEmrBizModelFilter(List<RuleScopeDim> emrBizModelFilter) {
        this.emrBizModelFilter = emrBizModelFilter;
    }

    public String getEntityObject() {
        return entityObject;
    }

    public void setEntityObject(String entityObject) {
        this.entityObject = entityObject;
    }

    public FilterCondition getEntityObjectFilter() {
        return entityObjectFilter;
    }

    public void setEntityObjectFilter(FilterCondition entityObjectFilter) {
        this.entityObjectFilter = entityObjectFilter;
    }

    public long getMappingRelation() {
        return mappingRelation;
    }

    public void setMappingRelation(long mappingRelation) {
        this.mappingRelation = mappingRelation;
    }

    public String getTargetDimensionOrField() {
        return targetDimensionOrField;
    }

    public void setTargetDimensionOrField(String targetDimensionOrField) {
        this.targetDimensionOrField = targetDimensionOrField;
    }

    public String getTargetDimensionOrFieldValue() {
        return targetDimensionOrFieldValue;
    }

    public void setTargetDimensionOrFieldValue(String targetDimensionOrFieldValue) {
        this.targetDimensionOrFieldValue = targetDimensionOrFieldValue;
    }
}
