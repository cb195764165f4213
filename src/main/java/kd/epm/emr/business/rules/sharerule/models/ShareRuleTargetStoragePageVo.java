/*
 * Maps one target field id to its value setting; plain bean state with no checks.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;

/** Where one target field takes its value from. */
public class ShareRuleTargetStoragePageVo implements Serializable {
    /**
     * Compared with Objects.equals against the target dimension id. A null id never matches a real
     * dimension, and an entry with a null memberValueValue is skipped.
     */
    private Long fieldId;
    private ShareRuleTargetValueVo memberValueValue;
    private Boolean system = Boolean.FALSE;


    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public ShareRuleTargetValueVo getMemberValueValue() {
        return memberValueValue;
    }

    public void setMemberValueValue(ShareRuleTargetValueVo memberValueValue) {
        this.memberValueValue = memberValueValue;
    }

    public Boolean getSystem() {
        return system;
    }

    public void setSystem(Boolean system) {
        this.system = system;
    }
}
