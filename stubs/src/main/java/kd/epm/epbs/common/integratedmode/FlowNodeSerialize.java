// Stand-in for the maker's base-service module (kd.epm.epbs.common): class FlowNodeSerialize.
package kd.epm.epbs.common.integratedmode;

public class FlowNodeSerialize {
}
