/*
 * Serializable directed edge between two nodes, referenced by id.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.io.Serializable;

/** An edge of a rule task flow, with its judge condition. */
public class RuleTaskNodeRelation implements Serializable {
    /**
     * Ids of nodes; nothing here checks that they exist.
     */
    private Long sourceNode;
    private Long targetNode;
    /**
     * Left as Object because the stored value is copied without interpretation.
     */
    private Object condition;


    public Long getSourceNode() {
        return sourceNode;
    }

    public void setSourceNode(Long sourceNode) {
        this.sourceNode = sourceNode;
    }

    public Long getTargetNode() {
        return targetNode;
    }

    public void setTargetNode(Long targetNode) {
        this.targetNode = targetNode;
    }

    public Object getCondition() {
        return condition;
    }

    public void setCondition(Object condition) {
        this.condition = condition;
    }
}
