// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.enums): compare operators of a field condition.
package kd.epm.epbs.business.rules.enums;

public enum FieldConditionEnum {
    EQUAL("=", false), NOT_EQUAL("!=", true), IN("in", false), NOT_IN("not in", true), LIKE("like", false),
    MORETHAN(">", false), LESSTHAN("<", false), IS_NULL("is null", false), IS_NOT_NULL("is not null", true);

    private final String code;
    private final boolean exclude;

    FieldConditionEnum(String code, boolean exclude) {
        this.code = code;
        this.exclude = exclude;
    }

    public String getCode() {
        return code;
    }

    public boolean isExclude() {
        return exclude;
    }

    public static FieldConditionEnum getEnumFromCode(String code) {
        for (FieldConditionEnum e : values()) {
            if (e.code.equalsIgnoreCase(code)) {
                return e;
            }
        }
        return EQUAL;
    }
}
