/*
 * Serializable node content, parsed from JSON, then checked and read by the node handler.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What a node runs: rules, rule categories, a data integration task with its parameters, or a sub task. */
public class RuleTaskConfig implements Serializable {
    /**
     * Starts as an empty list so handlers can iterate without a null check when the JSON omits the
     * key.
     */
    private List<Long> ruleIds = new ArrayList<>();
    private List<Long> ruleCategoryIds = new ArrayList<>();
    /**
     * Null means no data integration task; validNode and buildTaskRef test for that.
     */
    private Long etlTaskId;
    /**
     * No default, so null when not given.
     */
    private Map<String, String> etlParams;
    /**
     * Null means no sub task.
     */
    private Long subTaskId;


    public List<Long> getRuleIds() {
        return ruleIds;
    }

    public void setRuleIds(List<Long> ruleIds) {
        this.ruleIds = ruleIds;
    }

    public List<Long> getRuleCategoryIds() {
        return ruleCategoryIds;
    }

    public void setRuleCategoryIds(List<Long> ruleCategoryIds) {
        this.ruleCategoryIds = ruleCategoryIds;
    }

    public Long getEtlTaskId() {
        return etlTaskId;
    }

    public void setEtlTaskId(Long etlTaskId) {
        this.etlTaskId = etlTaskId;
    }

    public Map<String, String> getEtlParams() {
        return etlParams;
    }

    public void setEtlParams(Map<String, String> etlParams) {
        this.etlParams = etlParams;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }
}
