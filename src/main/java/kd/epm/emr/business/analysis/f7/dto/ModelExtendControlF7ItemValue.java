/*
 * Serializable value of an F7 control: the form id, the field id and the chosen MemberDisplayInfo
 * members. Such a member list can feed convertByMemberDisplayInfo to preselect the same members
 * when the selector opens again.
 */
package kd.epm.emr.business.analysis.f7.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;

public class ModelExtendControlF7ItemValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private String formId;
    private Long fieldId;
    private List<MemberDisplayInfo> members = new ArrayList<>();

    public ModelExtendControlF7ItemValue() {
    }

    /**
     * Stores the caller's list itself, so later changes to it show here, and a null list replaces
     * the empty default.
     */
    public ModelExtendControlF7ItemValue(String formId, Long fieldId, List<MemberDisplayInfo> members) {
        this.formId = formId;
        this.fieldId = fieldId;
        this.members = members;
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
