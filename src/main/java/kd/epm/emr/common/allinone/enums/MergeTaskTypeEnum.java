/*
 * Merge task kinds, each with a lowercase text code and a description; getByCode maps a stored
 * code back to its constant.
 */
package kd.epm.emr.common.allinone.enums;

public enum MergeTaskTypeEnum {
    CALCULATE("calculate", "合并计算"),
    CONVERT("convert", "折算"),
    SMART("smart", "智能合并");

    private final String code;
    private final String description;

    MergeTaskTypeEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public static MergeTaskTypeEnum getByCode(String v) {
        for (MergeTaskTypeEnum e : values()) {
            // The match is exact and case-sensitive: "calculate" gives CALCULATE, while
            // "Calculate" or null gives null.
            if (java.util.Objects.equals(String.valueOf(e.code), String.valueOf(v))) {
                return e;
            }
        }
        return null;
    }
}
