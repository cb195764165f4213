// Stand-in for the maker's base-service module (kd.epm.epbs.common): a flow node with its source model.
package kd.epm.epbs.common.integratedmode;

public class FlowNode extends FlowNodeBase {

    private static final long serialVersionUID = 1L;
}
