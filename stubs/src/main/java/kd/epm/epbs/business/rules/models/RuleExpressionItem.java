// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.models): one side (from/to) of a rule expression.
package kd.epm.epbs.business.rules.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.enums.RuleFactorFlagEnum;

public class RuleExpressionItem implements Serializable {
    private RuleFactorFlagEnum factorFlag;
    private RuleExpressionModel model = new RuleExpressionModel();
    private List<RuleFactor> ruleFactors = new ArrayList<>();

    public RuleFactorFlagEnum getFactorFlag() {
        return factorFlag;
    }

    public void setFactorFlag(RuleFactorFlagEnum factorFlag) {
        this.factorFlag = factorFlag;
    }

    public RuleExpressionModel getModel() {
        return model;
    }

    public void setModel(RuleExpressionModel model) {
        this.model = model;
    }

    public List<RuleFactor> getRuleFactors() {
        return ruleFactors;
    }

    public void setRuleFactors(List<RuleFactor> ruleFactors) {
        this.ruleFactors = ruleFactors;
    }
}
