// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.core): parameters of a business rule run.
package kd.epm.epbs.business.rules.core;

import kd.epm.epbs.business.rules.support.RuleExecParam;

public class BizRuleExecParam extends RuleExecParam {
    private final BizRuleExecCommonParam commonParam = new BizRuleExecCommonParam();

    public void addCommonParamPair(String dimNumber, Long memberId, String memberNumber) {
        commonParam.addCommonParamPair(dimNumber, memberId, memberNumber);
    }

    public BizRuleExecCommonParam getCommonParam() {
        return commonParam;
    }

    public static class BizRuleExecCommonParam extends RuleExecParam.RuleExecCommonParam {
    }
}
