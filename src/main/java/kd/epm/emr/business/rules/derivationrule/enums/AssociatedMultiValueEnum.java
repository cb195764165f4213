/*
 * Maps each multi-value policy to the string code stored for it, and getValue returns that code.
 */
package kd.epm.emr.business.rules.derivationrule.enums;

/** What an associate derivation does when the associated object gives several values. */
public enum AssociatedMultiValueEnum {
    PICK_ONE("1"), REPORT_ERROR("2");

    private final String value;

    AssociatedMultiValueEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
