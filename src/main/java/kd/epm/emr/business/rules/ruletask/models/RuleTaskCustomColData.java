/*
 * Serializable cell of the selection page: a field id with its value.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.io.Serializable;

/** One cell of the rule task selection page. */
public class RuleTaskCustomColData implements Serializable {
    private Long fieldId;
    /**
     * Any type; callers must check its runtime type before use.
     */
    private Object value;

    /**
     * Lets JSON parsing create the object before setting fields.
     */
    public RuleTaskCustomColData() {
    }

    public RuleTaskCustomColData(Long fieldId, Object value) {
        this.fieldId = fieldId;
        this.value = value;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
