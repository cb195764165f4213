/*
 * Serializable result matching ModelExtendOpenRequst: it keeps the ModelExtendInfo and the field
 * id, drops the mutil flag, adds a form id and holds the returned members. Its form id, field id
 * and members have the same shape as ModelExtendControlF7ItemValue.
 */
package kd.epm.emr.business.analysis.f7.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendInfo;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;

public class ModelExtendOpenResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private ModelExtendInfo displayInfo;
    private String formId;
    /**
     * Boxed, so a result built with the no-arg constructor has no field id until one is set.
     */
    private Long fieldId;
    private List<MemberDisplayInfo> members = new ArrayList<>();

    public ModelExtendOpenResult() {
    }

    public ModelExtendInfo getDisplayInfo() {
        return displayInfo;
    }

    public void setDisplayInfo(ModelExtendInfo displayInfo) {
        this.displayInfo = displayInfo;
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

    public List<MemberDisplayInfo> getMembers() {
        return members;
    }

    public void setMembers(List<MemberDisplayInfo> members) {
        this.members = members;
    }
}
