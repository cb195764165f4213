// Stand-in for the maker's base-service module (kd.epm.epbs.common): how a member's data is stored.
package kd.epm.epbs.common.enums.model;

public enum MemberStorageTypeEnum {
    STORED("1"), DYNAMIC_CALC("2"), SHARE("3");

    private final String value;

    MemberStorageTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static MemberStorageTypeEnum get(String value) {
        for (MemberStorageTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
