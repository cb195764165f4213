/*
 * Describes one page item of a report's filter bar. It records the dimension or relation field it
 * stands for and whether it is a filter or common page item. It also tracks the areas it affects
 * and the member or field scope currently chosen. The sign combines field or dimension with a view
 * entity, and isNewCreateField checks the field against the relation model.
 */
package kd.epm.emr.business.template.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;

/** A page dimension (or field) of a report's filter bar: the areas it applies to and the member chosen. */
public class ReportAreaDimInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String dimNum;
    private final String fieldNum;
    private final String fieldName;
    private final String entity;
    private final boolean filterDim;
    private final boolean commonPage;
    private String bizModelNum;
    private final Set<String> relatedAreas = new HashSet<>();
    private ReportRecordDimMember dimMember;
    private FieldScope fieldScope;

    public ReportAreaDimInfo(String dimNum, String fieldNum, String fieldName, String entity, boolean filterDim, boolean commonPage) {
        // The plain constructor leaves bizModelNum null, so isNewCreateField is always false for
        // items built this way.
        this.dimNum = dimNum;
        this.fieldNum = fieldNum;
        this.fieldName = fieldName;
        this.entity = entity;
        this.filterDim = filterDim;
        this.commonPage = commonPage;
    }

    public ReportAreaDimInfo(String dimNum, String fieldNum, String fieldName, String entity, boolean filterDim, boolean commonPage,
            String bizModelNum, Set<String> relatedAreas) {
        this(dimNum, fieldNum, fieldName, entity, filterDim, commonPage);
        this.bizModelNum = bizModelNum;
        // The given set is copied, so later changes to it do not reach this item. A null set
        // leaves the areas empty.
        if (relatedAreas != null) {
            this.relatedAreas.addAll(relatedAreas);
        }
    }

    /** The sign of the item on the filter bar: the field, else the dimension; an item that picks dimension views also
     *  carries the view entity, by which the report list tells it from the member items. */
    public String getSign() {
        // A field number, when non-empty, wins over the dimension number. With fieldNum empty,
        // dimNum "Entity" and entity "a_struct_view", the sign is "dim_Entity_a_struct_view".
        return "dim_" + (fieldNum != null && !fieldNum.isEmpty() ? fieldNum : dimNum)
                + (entity != null && entity.endsWith("_struct_view") ? "_" + entity : "");
    }

    public String getDimNum() { return dimNum; }
    public String getFieldNum() { return fieldNum; }
    public String getFieldName() { return fieldName; }
    public String getEntity() { return entity; }
    public boolean isFilterDim() { return filterDim; }
    public boolean isCommonPage() { return commonPage; }
    /**
     * True when the item is either a filter dimension or a common page item.
     */
    public boolean isCommonOrFilterDim() { return filterDim || commonPage; }
    public String getBizModelNum() { return bizModelNum; }
    public Set<String> getRelatedAreas() { return relatedAreas; }
    public ReportRecordDimMember getDimMember() { return dimMember; }
    public void setDimMember(ReportRecordDimMember dimMember) { this.dimMember = dimMember; }
    public FieldScope getFieldScope() { return fieldScope; }
    public void setFieldScope(FieldScope fieldScope) { this.fieldScope = fieldScope; }

    /** A field added to the relation model after the report was saved (not a field of a dimension kept in records). */
    public boolean isNewCreateField(long modelId) {
        // Items without a field number or business model number are never counted as new.
        // Otherwise the answer depends only on whether the model's field lookup returns null.
        return fieldNum != null && !fieldNum.isEmpty() && bizModelNum != null
                && RelationModelBeanProvider.getRelationFieldBean(modelId, bizModelNum, fieldNum) == null;
    }
}
