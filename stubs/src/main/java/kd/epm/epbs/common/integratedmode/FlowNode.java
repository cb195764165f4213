// Stand-in for the maker's base-service module (kd.epm.epbs.common): class FlowNode.
package kd.epm.epbs.common.integratedmode;

public class FlowNode {
}
