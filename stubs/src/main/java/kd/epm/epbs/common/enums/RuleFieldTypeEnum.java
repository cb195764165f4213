// Stand-in for the maker's base-service module (kd.epm.epbs.common): how a rule field condition compares.
package kd.epm.epbs.common.enums;

public enum RuleFieldTypeEnum {
    Equals("equals"), Includes("includes"), Like("like");

    private final String value;

    RuleFieldTypeEnum(String value) {
        this.value = value;
    }

    public static RuleFieldTypeEnum getEnumFromValue(String value) {
        for (RuleFieldTypeEnum e : values()) {
            if (e.value.equalsIgnoreCase(value) || e.name().equalsIgnoreCase(value)) {
                return e;
            }
        }
        return null;
    }
}
