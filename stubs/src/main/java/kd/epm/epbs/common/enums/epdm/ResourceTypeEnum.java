// Stand-in for the maker's base-service module (kd.epm.epbs.common): kinds of data resources.
package kd.epm.epbs.common.enums.epdm;

public enum ResourceTypeEnum {
    DataEntity("1"), DataStruct("2"), DataTable("3");

    private final String number;

    ResourceTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
