// Stand-in for the maker's base-service module (kd.epm.epbs.common): where a business model stores its data.
package kd.epm.epbs.common.enums;

public enum DataSourceTypeEnum {
    MDD("1"), MDDX("2");

    private final String number;

    DataSourceTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static DataSourceTypeEnum getDataSourceType(String number) {
        for (DataSourceTypeEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
