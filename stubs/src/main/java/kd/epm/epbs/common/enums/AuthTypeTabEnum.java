// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum AuthTypeTabEnum.
package kd.epm.epbs.common.enums;

public enum AuthTypeTabEnum {
}
