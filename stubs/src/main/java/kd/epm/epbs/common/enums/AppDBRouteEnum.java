// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum AppDBRouteEnum.
package kd.epm.epbs.common.enums;

public enum AppDBRouteEnum {
}
