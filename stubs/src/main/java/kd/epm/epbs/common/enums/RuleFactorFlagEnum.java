// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum RuleFactorFlagEnum.
package kd.epm.epbs.common.enums;

public enum RuleFactorFlagEnum {
}
