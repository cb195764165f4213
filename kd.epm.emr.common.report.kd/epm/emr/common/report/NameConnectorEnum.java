package kd.epm.emr.common.report;

public enum NameConnectorEnum {
    UNDERLINE("1", "_"),
    MIDLINE("2", "-"),
    NONE("3", "");

    private final String code;
    private final String connector;

    NameConnectorEnum(String code, String connector) {
        this.code = code;
        this.connector = connector;
    }

    public String getCode() {
        return code;
    }

    public String getConnector() {
        return connector;
    }

    public static NameConnectorEnum getNameConnectorEnum(String v) {
        for (NameConnectorEnum e : values()) {
            if (java.util.Objects.equals(String.valueOf(e.code), String.valueOf(v))) {
                return e;
            }
        }
        return null;
    }
}
