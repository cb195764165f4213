// Stand-in for the maker's base-service module (kd.epm.epbs.business.olap): fixed fields of a fact table.
package kd.epm.epbs.business.olap;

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
