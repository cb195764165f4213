// Stand-in for the maker's base-service module (kd.epm.epbs.common): kinds of entries in a range F7.
package kd.epm.epbs.common.enums;

public enum RangeF7PropertyCataEnum {
    Member("1"), Property("2");

    private final String index;

    RangeF7PropertyCataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
