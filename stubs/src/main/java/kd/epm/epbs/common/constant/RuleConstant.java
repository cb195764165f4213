// Stand-in for the maker's base-service module (kd.epm.epbs.common): rule constants.
package kd.epm.epbs.common.constant;

public class RuleConstant {

    public static final int MAX_NUMBER_LIMIT = 50;
    public static final int MAX_NAME_LIMIT = 100;
}
