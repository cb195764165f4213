/*
 * Applicability codes, APPLICABLE as "0" and EXCEPTION as "1", each with a display label and no
 * reverse lookup.
 */
package kd.epm.emr.common.adjust.enums;

public enum ApplyTypeEnum {
    APPLICABLE("0", "适用"),
    EXCEPTION("1", "例外");

    private final String type;
    private final String text;

    ApplyTypeEnum(String type, String text) {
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
