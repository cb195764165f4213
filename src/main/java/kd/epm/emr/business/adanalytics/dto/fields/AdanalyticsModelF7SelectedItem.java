/*
 * Serializable result of a model F7 pick, keyed by form id and field id. It takes one of two
 * shapes. In the multi-model shape, the dimension members come with a multi-model view object. In
 * the relation-model shape, a relation-model selected item comes with a relation-model view
 * object. Each constructor fills only its own shape and leaves the other shape's fields at their
 * defaults, so readers must check which pair is set.
 */
package kd.epm.emr.business.adanalytics.dto.fields;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParamVo;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.RelationModelParamVo;
import kd.epm.emr.common.template.EmrDefaultDimMember;

public class AdanalyticsModelF7SelectedItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String formId;
    private Long fieldId;
    /**
     * Starts as an empty list, so the relation-model constructor and the no-arg constructor give
     * an empty list rather than null.
     */
    private List<EmrDefaultDimMember> members = new ArrayList<>();
    private RelationModelParam.SelectedItem items;
    private MuiltModelParamVo muiltModelParamVo;
    private RelationModelParamVo relationModelParamVo;

    public AdanalyticsModelF7SelectedItem() {
    }

    /**
     * Replaces the default empty list with the given reference, which may be null; items and
     * relationModelParamVo stay null.
     */
    public AdanalyticsModelF7SelectedItem(String formId, Long fieldId, List<EmrDefaultDimMember> members, MuiltModelParamVo muiltModelParamVo) {
        this.formId = formId;
        this.fieldId = fieldId;
        this.members = members;
        this.muiltModelParamVo = muiltModelParamVo;
    }

    /**
     * Leaves members as the empty default list, while muiltModelParamVo stays null.
     */
    public AdanalyticsModelF7SelectedItem(String formId, Long fieldId, RelationModelParam.SelectedItem items, RelationModelParamVo relationModelParamVo) {
        this.formId = formId;
        this.fieldId = fieldId;
        this.items = items;
        this.relationModelParamVo = relationModelParamVo;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public List<EmrDefaultDimMember> getMembers() {
        return members;
    }

    public void setMembers(List<EmrDefaultDimMember> members) {
        this.members = members;
    }

    public RelationModelParam.SelectedItem getItems() {
        return items;
    }

    public void setItems(RelationModelParam.SelectedItem items) {
        this.items = items;
    }

    public MuiltModelParamVo getMuiltModelParamVo() {
        return muiltModelParamVo;
    }

    public void setMuiltModelParamVo(MuiltModelParamVo muiltModelParamVo) {
        this.muiltModelParamVo = muiltModelParamVo;
    }

    public RelationModelParamVo getRelationModelParamVo() {
        return relationModelParamVo;
    }

    public void setRelationModelParamVo(RelationModelParamVo relationModelParamVo) {
        this.relationModelParamVo = relationModelParamVo;
    }
}
