/*
 * Node types of the flow, each with its stored type text, a localized label and a default number;
 * getByType turns stored text back into a constant.
 */
package kd.epm.emr.business.rules.ruletask.enums;

import kd.bos.dataentity.resource.ResManager;

/** Node types of a rule task's execution flow. */
public enum RuleTaskNodeTypeEnum {
    BEGIN("begin", "开始", "begin"),
    END("end", "结束", "end"),
    RULE("rule", "业务规则", "rule"),
    RULE_CATEGORY("rulecategory", "规则分类", "rulecategory"),
    ETL_TASK("etltask", "数据集成", "etltask"),
    SUB_TASK("subtask", "子任务", "subtask"),
    CONTAINER("container", "并行容器", "container");

    private final String type;
    private final String desc;
    private final String defNumber;

    RuleTaskNodeTypeEnum(String type, String desc, String defNumber) {
        this.type = type;
        this.desc = desc;
        this.defNumber = defNumber;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        // The resource key uses the ordinal, so reordering or inserting constants changes which
        // translation each one gets.
        return ResManager.loadKDString(desc, "RuleTaskNodeTypeEnum_" + ordinal(), "epm-emr-business");
    }

    public String getDefNumber() {
        return defNumber;
    }

    /**
     * Exact, case-sensitive match; null or unknown text returns null, which the node handler
     * reports as an invalid type.
     */
    public static RuleTaskNodeTypeEnum getByType(String type) {
        for (RuleTaskNodeTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
