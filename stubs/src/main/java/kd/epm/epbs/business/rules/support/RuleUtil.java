// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.support): RuleUtil.
package kd.epm.epbs.business.rules.support;

public class RuleUtil {
}
