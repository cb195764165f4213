// Stand-in for the maker's base-service module (kd.epm.epbs.common): database column types.
package kd.epm.epbs.common.enums;

public enum DbFieldDateTypeEnum {
    VARCHAR("varchar"), INTEGER("integer"), LONG("bigint"), DECIMAL("decimal"), DATETIME("datetime"), BOOLEAN("boolean");

    private final String number;

    DbFieldDateTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static DbFieldDateTypeEnum getByNumber(String number) {
        for (DbFieldDateTypeEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }
}
