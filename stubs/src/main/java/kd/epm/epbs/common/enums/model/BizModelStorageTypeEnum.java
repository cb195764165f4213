// Stand-in for the maker's base-service module (kd.epm.epbs.common): how a business model field is stored.
package kd.epm.epbs.common.enums.model;

public enum BizModelStorageTypeEnum {
    STORED("1"), DYNAMIC_CALC("2");

    private final String value;

    BizModelStorageTypeEnum(String value) {
        this.value = value;
    }

    public static BizModelStorageTypeEnum get(String value) {
        return DYNAMIC_CALC.value.equals(value) ? DYNAMIC_CALC : STORED;
    }
}
