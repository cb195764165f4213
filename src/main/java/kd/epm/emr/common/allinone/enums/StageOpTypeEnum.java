/*
 * Stage operation kinds COMMIT, BACK and APPR, each with a lowercase text code and a display
 * label; getEnumByCode maps a stored code back to its constant.
 */
package kd.epm.emr.common.allinone.enums;

public enum StageOpTypeEnum {
    COMMIT("commit", "提交"),
    BACK("back", "打回"),
    APPR("appr", "审批");

    private final String code;
    private final String text;

    StageOpTypeEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public static StageOpTypeEnum getEnumByCode(String v) {
        for (StageOpTypeEnum e : values()) {
            // The match is an exact text comparison; an unknown or null code gives null.
            if (java.util.Objects.equals(String.valueOf(e.code), String.valueOf(v))) {
                return e;
            }
        }
        return null;
    }
}
