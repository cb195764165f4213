/*
 * Tells whether a data area is for editing (value "1") or for querying (value "2").
 */
package kd.epm.emr.common.enums;

public enum DataAreaUsageEnum {
    EDIT("1", "编辑"),
    QUERY("2", "查询");

    private final String value;
    private final String text;

    DataAreaUsageEnum(String value, String text) {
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
     * Compares text forms, so null or any other value, such as "3", gives null.
     */
    public static DataAreaUsageEnum getByValue(String v) {
        for (DataAreaUsageEnum e : values()) {
            if (java.util.Objects.equals(String.valueOf(e.value), String.valueOf(v))) {
                return e;
            }
        }
        return null;
    }
}
