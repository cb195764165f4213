// Stand-in for the maker's base-service module (kd.epm.epbs.common): preset fields of a factor table.
package kd.epm.epbs.common.enums.model;

public enum FacTabFieldDefEnum {
    FIELD_MONEY("fmoney", "金额");

    private final String field;
    private final String name;

    FacTabFieldDefEnum(String field, String name) {
        this.field = field;
        this.name = name;
    }

    public String getField() {
        return field;
    }

    public String getName() {
        return name;
    }
}
