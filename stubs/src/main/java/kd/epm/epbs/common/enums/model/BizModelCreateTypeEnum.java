// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum BizModelCreateTypeEnum.
package kd.epm.epbs.common.enums.model;

public enum BizModelCreateTypeEnum {
}
