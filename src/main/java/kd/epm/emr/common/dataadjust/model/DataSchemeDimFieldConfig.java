/*
 * Plain holder for the preset of one field, named by fieldNumber. For a dimension field, the
 * member id, number and name describe the chosen member. For any other field, dimFieldValue holds
 * the value as text. Nothing here is checked or derived, so which fields are set depends wholly on
 * the code that fills the object.
 */
package kd.epm.emr.common.dataadjust.model;

import java.io.Serializable;

/** The value a data adjust scheme presets for one field: a dimension member, or a plain value for other fields. */
public class DataSchemeDimFieldConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldNumber;
    private Long memberId;
    private String memberNumber;
    private String memberName;
    private String dimFieldValue;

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

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getDimFieldValue() {
        return dimFieldValue;
    }

    public void setDimFieldValue(String dimFieldValue) {
        this.dimFieldValue = dimFieldValue;
    }
}
