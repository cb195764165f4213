// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum MDDimTypeEnum.
package kd.epm.epbs.common.enums.model;

public enum MDDimTypeEnum {
}
