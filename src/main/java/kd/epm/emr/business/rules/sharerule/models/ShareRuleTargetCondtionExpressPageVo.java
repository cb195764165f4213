/*
 * Holds one condition entry of a conditional target value as plain bean state.
 * ShareRuleTargetValueVo keeps a list of these. All fields are nullable and unchecked.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;
import java.util.List;
import kd.epm.epbs.business.rules.models.RuleScopeDim;

/** One condition of a conditional target value: origin and factor conditions and the member written when they hold. */
public class ShareRuleTargetCondtionExpressPageVo implements Serializable {
    /**
     * Conditions on the factor side and the origin side are kept as separate lists of
     * RuleScopeDim, one entry per dimension.
     */
    private List<RuleScopeDim> factorConditionValue;
    private List<RuleScopeDim> originConditionValue;
    private String targetFieldText;
    /**
     * The member as a RuleScopeDim; targetFieldText holds the same target as display text, and the
     * setters don't keep the two in step.
     */
    private RuleScopeDim targetMemberValue;


    public List<RuleScopeDim> getFactorConditionValue() {
        return factorConditionValue;
    }

    public void setFactorConditionValue(List<RuleScopeDim> factorConditionValue) {
        this.factorConditionValue = factorConditionValue;
    }

    public List<RuleScopeDim> getOriginConditionValue() {
        return originConditionValue;
    }

    public void setOriginConditionValue(List<RuleScopeDim> originConditionValue) {
        this.originConditionValue = originConditionValue;
    }

    public String getTargetFieldText() {
        return targetFieldText;
    }

    public void setTargetFieldText(String targetFieldText) {
        this.targetFieldText = targetFieldText;
    }

    public RuleScopeDim getTargetMemberValue() {
        return targetMemberValue;
    }

    public void setTargetMemberValue(RuleScopeDim targetMemberValue) {
        this.targetMemberValue = targetMemberValue;
    }
}
