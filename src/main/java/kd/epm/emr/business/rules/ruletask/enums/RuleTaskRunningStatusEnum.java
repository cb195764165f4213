/*
 * Maps run states to the one-digit codes a log row stores, from "1" for running to "4" for forced
 * stop.
 */
package kd.epm.emr.business.rules.ruletask.enums;

/** Status of one run of a rule task, as its log row stores it. */
public enum RuleTaskRunningStatusEnum {
    RUNNING("1"), SUCCESS("2"), FAIL("3"), FORCE_STOP("4");

    private final String status;

    RuleTaskRunningStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
