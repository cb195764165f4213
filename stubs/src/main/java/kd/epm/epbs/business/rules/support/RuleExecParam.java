// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.support): RuleExecParam.
package kd.epm.epbs.business.rules.support;

public class RuleExecParam {
}
