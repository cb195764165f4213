// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum AuthBizTypeEnum.
package kd.epm.epbs.common.enums;

public enum AuthBizTypeEnum {
}
