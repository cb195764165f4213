/*
 * Holds one field's entry in a mapping row: either a dimension member, with memberId set and value
 * null, or a plain value with both member fields null. memberNumber can be null even for a member
 * when the member was not found by id. getMemberOrValue is the single view used for export,
 * duplicate keys and empty checks.
 */
package kd.epm.emr.business.rules.mapping.model;

import java.io.Serializable;

/**
 * One cell of a mapping row: the business model field and what it holds there, a dimension
 * member (id and number) or a plain value.
 */
public class EmrMappingRelationEntryVo implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long fieldId;
    private String fieldNumber;
    private Long memberId;
    private String memberNumber;
    /**
     * Plain field text, or for F7 enums the picked id taken from the hidden column.
     */
    private Object value;

    public EmrMappingRelationEntryVo() {
    }

    public EmrMappingRelationEntryVo(Long fieldId, String fieldNumber, Long memberId, String memberNumber, Object value) {
        this.fieldId = fieldId;
        this.fieldNumber = fieldNumber;
        this.memberId = memberId;
        this.memberNumber = memberNumber;
        this.value = value;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** The member number for a dimension field, else the value. */
    public Object getMemberOrValue() {
        // An empty member number counts as missing, so a dimension cell whose member was not found
        // falls back to value, which is null there.
        return memberNumber != null && !memberNumber.isEmpty() ? memberNumber : value;
    }
}
