// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum ResultStatusEnum.
package kd.epm.epbs.common.enums.status;

public enum ResultStatusEnum {
}
