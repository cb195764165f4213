// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum DerivationUpdateSetEnum.
package kd.epm.epbs.common.enums.rules;

public enum DerivationUpdateSetEnum {
}
