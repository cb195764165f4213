/*
 * Pairs each source type with its stored string code. getValue gives the code, and getByValue
 * finds the constant from it.
 */
package kd.epm.emr.business.rules.derivationrule.enums;

/** The object an associate derivation reads from: a business model of the app or a platform entity. */
public enum AssociatedObjectTypeEnum {
    EMR_BIZMODEL("1"), ENTITY_OBJECT("2");

    private final String value;

    AssociatedObjectTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans the constants for an exact, case-sensitive match; an unknown or null code returns
     * null.
     */
    public static AssociatedObjectTypeEnum getByValue(String value) {
        for (AssociatedObjectTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
