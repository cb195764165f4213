/*
 * Filter choice for merge rules: all, merged or not merged, coded "0" to "2".
 */
package kd.epm.emr.common.enums;

public enum MergeRuleTypeEnum {
    ALL("0", "全部"),
    MERGE("1", "合并"),
    NOTMERGE("2", "不合并");

    private final String value;
    private final String name;

    MergeRuleTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to ALL for null or for an unknown value such as "5", so this never returns null.
     */
    public static MergeRuleTypeEnum getByValue(String v) {
        for (MergeRuleTypeEnum e : values()) {
            if (java.util.Objects.equals(String.valueOf(e.value), String.valueOf(v))) {
                return e;
            }
        }
        return ALL;
    }
}
