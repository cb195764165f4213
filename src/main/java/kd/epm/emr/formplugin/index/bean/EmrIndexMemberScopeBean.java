/*
 * Holds one member scope of an index as a serializable bean. It records where the member sits (a
 * dimension number or a field id), which member it is (id and number), and the scope as an int.
 * All fields start unset (null, or 0 for the scope) and are filled only through setters.
 */
package kd.epm.emr.formplugin.index.bean;

import java.io.Serializable;

/** A member an index is scoped to: the dimension (or field) it is on, the member and the range around it. */
public class EmrIndexMemberScopeBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private String dimNumber;
    private Long fieldId;
    private Long memberId;
    private String memberNumber;
    /**
     * A primitive int, so it is 0 until set and never null.
     */
    private int scope;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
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

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
