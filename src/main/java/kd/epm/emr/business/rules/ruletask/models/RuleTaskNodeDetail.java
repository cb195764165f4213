/*
 * Serializable pair of an owning id and its parsed content.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.io.Serializable;

/** The content of a node (or of one child of a container, by child id). */
public class RuleTaskNodeDetail implements Serializable {
    /**
     * The node's own id, or a child's id when the detail belongs to a container.
     */
    private Long nodeData;
    /**
     * Null when the content was empty or parsed to null.
     */
    private RuleTaskConfig property;

    public RuleTaskNodeDetail() {
    }

    public RuleTaskNodeDetail(Long nodeData, RuleTaskConfig property) {
        this.nodeData = nodeData;
        this.property = property;
    }

    public Long getNodeData() {
        return nodeData;
    }

    public void setNodeData(Long nodeData) {
        this.nodeData = nodeData;
    }

    public RuleTaskConfig getProperty() {
        return property;
    }

    public void setProperty(RuleTaskConfig property) {
        this.property = property;
    }
}
