// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum EnumSelectTypeEnum.
package kd.epm.epbs.common.enums.model;

public enum EnumSelectTypeEnum {
}
