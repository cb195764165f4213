/*
 * Kinds of report layout: cross report (code "1") or list report (code "2").
 */
package kd.epm.emr.common.enums;

public enum StyleTypeEnum {
    CROSSREPORT("1", "交叉报表"),
    LISTREPORT("2", "列表报表");

    private final String code;
    private final String text;

    StyleTypeEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    /**
     * Compares text forms of the codes; null or an unknown code gives null.
     */
    public static StyleTypeEnum getStyleTypeByCode(String v) {
        for (StyleTypeEnum e : values()) {
            if (java.util.Objects.equals(String.valueOf(e.code), String.valueOf(v))) {
                return e;
            }
        }
        return null;
    }
}
