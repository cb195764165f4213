// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum ResourceTypeEnum.
package kd.epm.epbs.common.enums.epdm;

public enum ResourceTypeEnum {
}
