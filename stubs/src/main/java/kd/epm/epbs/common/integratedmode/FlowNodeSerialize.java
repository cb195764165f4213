// Stand-in for the maker's base-service module (kd.epm.epbs.common): a flow node as stored: type, table, write target and renames.
package kd.epm.epbs.common.integratedmode;

import java.util.Map;

public class FlowNodeSerialize extends FlowNode {

    private static final long serialVersionUID = 1L;
    private FlowNodeTypeEnum type;
    private TableNodeConfig table;
    private WriteTargetNodeConfig writeTarget;
    private Map<String, String> fieldRenames;

    public FlowNodeTypeEnum getType() {
        return type;
    }

    public void setType(FlowNodeTypeEnum type) {
        this.type = type;
    }

    public TableNodeConfig getTable() {
        return table;
    }

    public void setTable(TableNodeConfig table) {
        this.table = table;
    }

    public WriteTargetNodeConfig getWriteTarget() {
        return writeTarget;
    }

    public void setWriteTarget(WriteTargetNodeConfig writeTarget) {
        this.writeTarget = writeTarget;
    }

    public Map<String, String> getFieldRenames() {
        return fieldRenames;
    }

    public void setFieldRenames(Map<String, String> fieldRenames) {
        this.fieldRenames = fieldRenames;
    }
}
