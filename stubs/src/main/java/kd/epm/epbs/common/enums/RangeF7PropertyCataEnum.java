// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum RangeF7PropertyCataEnum.
package kd.epm.epbs.common.enums;

public enum RangeF7PropertyCataEnum {
}
