// Stand-in for the maker's base-service module (kd.epm.epbs.common): when a rule runs.
package kd.epm.epbs.common.enums;

public enum RuleExecuteTypeEnum {
    SAVE("1"), MANUAL("2");

    private final String value;

    RuleExecuteTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
