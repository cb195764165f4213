// Stand-in for the maker's base-service module (kd.epm.epbs.common): kinds of multidimensional model dimensions.
package kd.epm.epbs.common.enums.model;

public enum MDDimTypeEnum {
    NORMAL("1"), EXDEND("2"), MEASURE("3");

    private final String value;

    MDDimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static MDDimTypeEnum getByValue(String value) {
        for (MDDimTypeEnum e : values()) {
            if (e.value.equals(value) || e.name().equalsIgnoreCase(value)) {
                return e;
            }
        }
        return NORMAL;
    }
}
