// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.core): BizRuleExecParam.
package kd.epm.epbs.business.rules.core;

public class BizRuleExecParam {
}
