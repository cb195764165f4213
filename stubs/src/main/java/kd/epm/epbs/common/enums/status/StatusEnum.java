// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum StatusEnum.
package kd.epm.epbs.common.enums.status;

public enum StatusEnum {
}
