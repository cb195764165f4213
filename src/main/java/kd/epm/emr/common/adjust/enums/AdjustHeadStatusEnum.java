/*
 * Header status codes stored as the letters "A" to "D", each with a display label; getStatusEnumBy
 * maps a stored letter back to its constant.
 */
package kd.epm.emr.common.adjust.enums;

public enum AdjustHeadStatusEnum {
    TEMPSAVE("A", "暂存"),
    SAVE("B", "保存"),
    AUDIT("C", "审核"),
    BACK("D", "打回");

    private final String status;
    private final String text;

    AdjustHeadStatusEnum(String status, String text) {
        this.status = status;
        this.text = text;
    }

    public String status() {
        return status;
    }

    public String text() {
        return text;
    }

    public static AdjustHeadStatusEnum getStatusEnumBy(String v) {
        for (AdjustHeadStatusEnum e : values()) {
            if (java.util.Objects.equals(String.valueOf(e.status), String.valueOf(v))) {
                return e;
            }
        }
        // An unknown or null status falls back to TEMPSAVE, so this lookup never returns null.
        return TEMPSAVE;
    }
}
