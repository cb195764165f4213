/*
 * Holds one related dimension field of a referenced model together with the member condition set
 * on it. It is a plain serializable bean: every field starts null and is changed only through its
 * setter, with no checks. ShareRuleOriginPageVo keeps a list of these as refConditionValue.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;
import kd.epm.epbs.business.rules.models.RuleScopeDim;

/** A dimension field of a referenced model an origin is related by, with its member condition. */
public class ShareRefDimFieldVO implements Serializable {
    private Long beanId;
    private Long refBeanId;
    private Long refDimensionId;
    private String refFieldText;
    /**
     * The member condition is held twice: refMember as text and refMemberValue as a RuleScopeDim.
     * The setters do not keep the two in step, so whoever fills one must set the other.
     */
    private String refMember;
    private RuleScopeDim refMemberValue;


    public Long getBeanId() {
        return beanId;
    }

    public void setBeanId(Long beanId) {
        this.beanId = beanId;
    }

    public Long getRefBeanId() {
        return refBeanId;
    }

    public void setRefBeanId(Long refBeanId) {
        this.refBeanId = refBeanId;
    }

    public Long getRefDimensionId() {
        return refDimensionId;
    }

    public void setRefDimensionId(Long refDimensionId) {
        this.refDimensionId = refDimensionId;
    }

    public String getRefFieldText() {
        return refFieldText;
    }

    public void setRefFieldText(String refFieldText) {
        this.refFieldText = refFieldText;
    }

    public String getRefMember() {
        return refMember;
    }

    public void setRefMember(String refMember) {
        this.refMember = refMember;
    }

    public RuleScopeDim getRefMemberValue() {
        return refMemberValue;
    }

    public void setRefMemberValue(RuleScopeDim refMemberValue) {
        this.refMemberValue = refMemberValue;
    }
}
