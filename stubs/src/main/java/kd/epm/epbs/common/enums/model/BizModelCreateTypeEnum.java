// Stand-in for the maker's base-service module (kd.epm.epbs.common): how a business model field came about.
package kd.epm.epbs.common.enums.model;

public enum BizModelCreateTypeEnum {
    BUSINESSDIM("1"), ADDDMIN("2"), SELECTDIM("3"), NEW_FIELD("4"), CONSOLIDATION("5");

    private final String value;

    BizModelCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
