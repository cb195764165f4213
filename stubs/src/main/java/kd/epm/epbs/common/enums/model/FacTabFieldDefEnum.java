// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum FacTabFieldDefEnum.
package kd.epm.epbs.common.enums.model;

public enum FacTabFieldDefEnum {
}
