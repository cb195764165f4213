// Stand-in for the maker's base-service module (kd.epm.epbs.common): how an enumeration value is picked.
package kd.epm.epbs.common.enums.model;

public enum EnumSelectTypeEnum {
    COMBO("1"), F7("2");

    private final String type;

    EnumSelectTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
