/*
 * Keys each template layout by its stored code and display text.
 */
package kd.epm.emr.common.template.enums;

/** Layout of a template: a fixed sheet, or one built from float or list areas. */
public enum TemplateTypeEnum {
    FIX("1", "固定表"),
    FLOAT("2", "浮动表"),
    LIST("3", "列表");

    private final String value;
    private final String text;

    TemplateTypeEnum(String value, String text) {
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
     * Unknown codes fall back to FIX. A null value matches nothing, because equals on a null
     * argument is false, so it also gives FIX.
     */
    public static TemplateTypeEnum getByValue(String value) {
        for (TemplateTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return FIX;
    }
}
