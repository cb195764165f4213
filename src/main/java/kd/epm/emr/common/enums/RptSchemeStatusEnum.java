/*
 * States of a report scheme: plan ("0"), enabled ("1") or closed ("2"), each with a display text.
 */
package kd.epm.emr.common.enums;

public enum RptSchemeStatusEnum {
    PLAN("0", "计划"),
    ENABLE("1", "启用"),
    CLOSE("2", "关闭");

    private final String value;
    private final String text;

    RptSchemeStatusEnum(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    /**
     * Compares text forms, so null and unknown values give null rather than a default.
     */
    public static RptSchemeStatusEnum getByValue(String v) {
        for (RptSchemeStatusEnum e : values()) {
            if (java.util.Objects.equals(String.valueOf(e.value), String.valueOf(v))) {
                return e;
            }
        }
        return null;
    }
}
