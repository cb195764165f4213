// Stand-in for the maker's base-service module (kd.epm.epbs.common): a field of a table node.
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;
import java.util.Map;

public class TableField implements Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    private String name;
    private String nodeId;
    private String nodeName;
    private String dataType;
    private Boolean required;
    private Boolean checked;
    private String fromTable;
    private String description;
    private Map<String, Object> memo;
    private String rename;
    private Boolean dynamicCal;
    private Boolean metric;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public String getFromTable() {
        return fromTable;
    }

    public void setFromTable(String fromTable) {
        this.fromTable = fromTable;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, Object> getMemo() {
        return memo;
    }

    public void setMemo(Map<String, Object> memo) {
        this.memo = memo;
    }

    public String getRename() {
        return rename;
    }

    public void setRename(String rename) {
        this.rename = rename;
    }

    public Boolean getDynamicCal() {
        return dynamicCal;
    }

    public void setDynamicCal(Boolean dynamicCal) {
        this.dynamicCal = dynamicCal;
    }

    public Boolean getMetric() {
        return metric;
    }

    public void setMetric(Boolean metric) {
        this.metric = metric;
    }
}
