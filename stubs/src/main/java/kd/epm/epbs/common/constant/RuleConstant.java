// Stand-in for the maker's base-service module (kd.epm.epbs.common): class RuleConstant.
package kd.epm.epbs.common.constant;

public class RuleConstant {
}
