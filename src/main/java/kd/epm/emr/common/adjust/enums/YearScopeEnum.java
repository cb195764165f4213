/*
 * Year-scope codes, ONLYSELECT as "0" and ALLYEAR as "1", each with a display label and no reverse
 * lookup.
 */
package kd.epm.emr.common.adjust.enums;

public enum YearScopeEnum {
    ONLYSELECT("0", "仅所选年"),
    ALLYEAR("1", "所有年");

    private final String type;
    private final String text;

    YearScopeEnum(String type, String text) {
        this.type = type;
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
