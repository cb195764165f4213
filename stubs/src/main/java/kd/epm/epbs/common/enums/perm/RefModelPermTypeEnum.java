// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum RefModelPermTypeEnum.
package kd.epm.epbs.common.enums.perm;

public enum RefModelPermTypeEnum {
}
