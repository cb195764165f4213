// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum DrCRDirectEnum.
package kd.epm.epbs.common.enums.model;

public enum DrCRDirectEnum {
}
