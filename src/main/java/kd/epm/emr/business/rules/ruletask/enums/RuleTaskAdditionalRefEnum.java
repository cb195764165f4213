/*
 * Maps each reference kind to the lower-case type text stored in RuleTaskRef;
 * RuleTaskNodeHandlerFactory uses it when collecting a node's references.
 */
package kd.epm.emr.business.rules.ruletask.enums;

/** Kinds of objects a rule task refers to besides its nodes (kept in the task's reference rows). */
public enum RuleTaskAdditionalRefEnum {
    RULE("rule"), RULE_CATEGORY("rulecategory"), DIMENSION("dimension"), MEMBER("member"), ETL_TASK("etltask"), SUB_TASK("subtask");

    private final String type;

    RuleTaskAdditionalRefEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
