// Stand-in for the maker's base-service module (kd.epm.epbs.common): whether a rule factor is a source or a target.
package kd.epm.epbs.common.enums;

public enum RuleFactorFlagEnum {
    From("from"), Target("target");

    private final String value;

    RuleFactorFlagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static RuleFactorFlagEnum getEnumFromValue(String value) {
        for (RuleFactorFlagEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
