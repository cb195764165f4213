/*
 * Progress states with text codes "0" to "5" and a display label. The codes do not follow
 * declaration order: SUCCESS is "0" and PROCESSING is "1". Store getCode, not the ordinal.
 */
package kd.epm.emr.common.allinone.enums;

public enum ProgressStatusEnum {
    PROCESSING("1", "执行中"),
    SUCCESS("0", "成功"),
    FAIL("3", "失败"),
    SKIP("2", "跳过"),
    TERMING("4", "终止中"),
    TERMINATION("5", "已终止");

    private final String code;
    private final String text;

    ProgressStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public static ProgressStatusEnum getByCode(String v) {
        for (ProgressStatusEnum e : values()) {
            // An unknown or null code gives null rather than a default, so callers must handle a
            // missing state.
            if (java.util.Objects.equals(String.valueOf(e.code), String.valueOf(v))) {
                return e;
            }
        }
        return null;
    }
}
