/*
 * Says who sees a saved export scheme: only its creator (code "0") or everyone (code "1").
 */
package kd.epm.emr.common.enums;

public enum ExportSchemeAccessControlEnum {
    SELF("0", "仅自己可见"),
    ALL("1", "所有人可见");

    private final String code;
    private final String text;

    ExportSchemeAccessControlEnum(String code, String text) {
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
     * Matches on the text form of the code; null or an unknown code gives null, so callers must
     * handle the absent case.
     */
    public static ExportSchemeAccessControlEnum getExportSchemeAccessControlEnum(String v) {
        for (ExportSchemeAccessControlEnum e : values()) {
            if (java.util.Objects.equals(String.valueOf(e.code), String.valueOf(v))) {
                return e;
            }
        }
        return null;
    }
}
