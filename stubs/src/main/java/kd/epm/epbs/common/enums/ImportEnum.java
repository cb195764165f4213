// Stand-in for the maker's base-service module (kd.epm.epbs.common): import modes.
package kd.epm.epbs.common.enums;

public enum ImportEnum {
    IMPORTTYPE_NEW("new"), IMPORTTYPE_ADDANDUPADTA("override");

    private final String index;

    ImportEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public static ImportEnum getEnum(String index) {
        for (ImportEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
