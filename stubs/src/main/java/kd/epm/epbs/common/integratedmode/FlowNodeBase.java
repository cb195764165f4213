// Stand-in for the maker's base-service module (kd.epm.epbs.common): class FlowNodeBase.
package kd.epm.epbs.common.integratedmode;

public class FlowNodeBase {
}
