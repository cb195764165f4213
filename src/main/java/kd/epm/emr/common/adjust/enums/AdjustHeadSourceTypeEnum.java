/*
 * Source codes of an adjustment header, MANUAL, LINK and IMPORT, stored as the texts "1" to "3"
 * with a display label.
 */
package kd.epm.emr.common.adjust.enums;

public enum AdjustHeadSourceTypeEnum {
    MANUAL("1", "手工录入"),
    LINK("2", "联动生成"),
    IMPORT("3", "引入");

    private final String value;
    private final String text;

    AdjustHeadSourceTypeEnum(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
