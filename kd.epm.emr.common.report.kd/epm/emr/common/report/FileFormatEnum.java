package kd.epm.emr.common.report;

public enum FileFormatEnum {
    XLSX("xlsx", ".xlsx"),
    PDF("pdf", ".pdf");

    private final String code;
    private final String suffix;

    FileFormatEnum(String code, String suffix) {
        this.code = code;
        this.suffix = suffix;
    }

    public String getCode() {
        return code;
    }

    public String getSuffix() {
        return suffix;
    }

    public static FileFormatEnum getFileFormatEnum(String v) {
        for (FileFormatEnum e : values()) {
            if (java.util.Objects.equals(String.valueOf(e.code), String.valueOf(v))) {
                return e;
            }
        }
        return null;
    }
}
