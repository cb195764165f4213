// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum TreePropEnum.
package kd.epm.epbs.common.tree;

public enum TreePropEnum {
}
