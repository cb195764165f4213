package kd.epm.emr.common.template.enums;

public enum TemplateShowTypeEnum {
    ONLY_TABLE("0", "仅表格"),
    FIX("1", "固定表"),
    FIX_FLOAT("2", "固定+浮动"),
    FIX_RELA("3", "固定+关系"),
    MULTI_SHEET("4", "多页签");

    private final String value;
    private final String name;

    TemplateShowTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static TemplateShowTypeEnum get(String v) {
        for (TemplateShowTypeEnum e : values()) {
            if (java.util.Objects.equals(String.valueOf(e.value), String.valueOf(v))) {
                return e;
            }
        }
        return null;
    }
}
