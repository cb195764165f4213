/*
 * Maps task origin to its stored code: "1" for preset, "2" for custom.
 */
package kd.epm.emr.business.rules.ruletask.enums;

/** Where a rule task comes from: preset by the app or made by a user. */
public enum RuleTaskSourceEnum {
    PRESET("1"), CUSTOM("2");

    private final String value;

    RuleTaskSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
