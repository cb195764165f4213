package kd.epm.emr.common.template.enums;

public enum FloatMemberDisplayEnum {
    NUMBER("1", "编码"),
    NAME("2", "名称"),
    NUMBERANDNAME("3", "编码+名称"),
    NAMEANDNUMBER("4", "名称+编码");

    private final String number;
    private final String text;

    FloatMemberDisplayEnum(String number, String text) {
        this.number = number;
        this.text = text;
    }

    public String getNumber() {
        return number;
    }

    public String getText() {
        return text;
    }

    public static FloatMemberDisplayEnum getEnumByNumber(String v) {
        for (FloatMemberDisplayEnum e : values()) {
            if (java.util.Objects.equals(String.valueOf(e.number), String.valueOf(v))) {
                return e;
            }
        }
        return null;
    }
}
