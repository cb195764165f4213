// Stand-in for the maker's base-service module (kd.epm.epbs.common): class NumberRuleUtils.
package kd.epm.epbs.common.util;

public class NumberRuleUtils {
}
