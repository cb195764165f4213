/*
 * Serializable holder for a node's relation settings: the formula ids linked within the current
 * period's model, and the value tree solution ids linked across all periods.
 */
package kd.epm.emr.formplugin.valuetree.models;

import java.io.Serializable;
import java.util.List;

public class NodeConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /*
    本期次模型下,关联的公式id
     */
    private List<String> relatedNodeIds;
    /*
    全局(所有期次)中,与本节点相关联的价值树方案id列表
     */
    private List<String> relatedSolutionIds;

    /**
     * Returns the stored list itself, or null if it was never set.
     */
    public List<String> getRelatedSolutionIds() {
        return this.relatedSolutionIds;
    }

    public void setRelatedSolutionIds(List<String> relatedSolutionIds) {
        this.relatedSolutionIds = relatedSolutionIds;
    }
    public List<String> getRelatedNodeIds() {
        return this.relatedNodeIds;
    }

    public void setRelatedNodeIds(List<String> relatedNodeIds) {
        this.relatedNodeIds = relatedNodeIds;
    }
}
