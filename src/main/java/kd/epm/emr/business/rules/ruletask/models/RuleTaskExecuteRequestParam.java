/*
 * Serializable request naming the task to run.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.io.Serializable;

/** A request to run a rule task; the run log id comes back in it. */
public class RuleTaskExecuteRequestParam implements Serializable {
    private Long taskId;
    /**
     * Null until the run sets it; RuleExecuteTask reads it only after executeRuleTask returns.
     */
    private Long logId;

    /**
     * Lets JSON parsing build the object.
     */
    public RuleTaskExecuteRequestParam() {
    }

    public RuleTaskExecuteRequestParam(Long taskId) {
        this.taskId = taskId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }
}
