// Stand-in for the maker's base-service module (kd.epm.epbs.common): kinds of nodes in an integrated-mode flow.
package kd.epm.epbs.common.integratedmode;

public enum FlowNodeTypeEnum {
    Table, Join, Union, Group, Calc, WriteTarget
}
