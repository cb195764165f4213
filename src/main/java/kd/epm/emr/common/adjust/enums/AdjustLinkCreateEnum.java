/*
 * Creation codes of an adjustment, "0" for MANUALCREATE and "1" for AUTOCREATEADJUST, each with a
 * label; no reverse lookup is provided.
 */
package kd.epm.emr.common.adjust.enums;

public enum AdjustLinkCreateEnum {
    MANUALCREATE("0", "手工创建"),
    AUTOCREATEADJUST("1", "自动生成调整");

    private final String status;
    private final String text;

    AdjustLinkCreateEnum(String status, String text) {
        this.status = status;
        this.text = text;
    }

    public String getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }
}
