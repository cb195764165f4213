/*
 * Lists the system properties every member carries, each with a field key and a display text.
 */
package kd.epm.emr.common.enums;

public enum SysPropEnum {
    NUMBER("number", "编码"),
    NAME("name", "名称"),
    DESCRIPTION("description", "描述"),
    SHORTNAME("shortname", "简称"),
    DEFCURRENCY("defcurrency", "默认币种");

    private final String value;
    private final String text;

    SysPropEnum(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return text;
    }

    /**
     * Case-sensitive: "Number" finds nothing here, but it finds NUMBER when ignoreCase is true.
     */
    public static SysPropEnum getByValue(String value) {
        return getByValue(value, false);
    }

    /**
     * A null value never matches, because equals and equalsIgnoreCase both return false for null,
     * so the result is then null.
     */
    public static SysPropEnum getByValue(String value, boolean ignoreCase) {
        for (SysPropEnum e : values()) {
            if (ignoreCase ? e.value.equalsIgnoreCase(value) : e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
