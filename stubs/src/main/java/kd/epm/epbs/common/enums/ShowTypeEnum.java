// Stand-in for the maker's base-service module (kd.epm.epbs.common): how members are shown (number, name or both).
package kd.epm.epbs.common.enums;

public enum ShowTypeEnum {
    NUMBER("1"), NAME("2"), NUMNAME("3"), SHOWNUMBER("4"), SHOWNUMBERNAME("5");

    private final String value;

    ShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ShowTypeEnum getShowTypeByValue(String value) {
        for (ShowTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return NUMNAME;
    }
}
