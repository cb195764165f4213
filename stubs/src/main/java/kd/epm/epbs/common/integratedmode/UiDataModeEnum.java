// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum UiDataModeEnum.
package kd.epm.epbs.common.integratedmode;

public enum UiDataModeEnum {
}
