// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum RelationTypeEnum.
package kd.epm.epbs.common.model.bean.relation;

public enum RelationTypeEnum {
}
