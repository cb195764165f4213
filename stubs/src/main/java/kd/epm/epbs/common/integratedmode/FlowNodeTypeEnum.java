// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum FlowNodeTypeEnum.
package kd.epm.epbs.common.integratedmode;

public enum FlowNodeTypeEnum {
}
