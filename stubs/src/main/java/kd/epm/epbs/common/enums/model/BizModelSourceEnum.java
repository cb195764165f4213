// Stand-in for the maker's base-service module (kd.epm.epbs.common): where a business model comes from.
package kd.epm.epbs.common.enums.model;

public enum BizModelSourceEnum {
    EMR("1"), EDAH("2");

    private final String value;

    BizModelSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
