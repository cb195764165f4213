/*
 * Pairs each derivation type with the string code it is stored under, and getValue returns that
 * code.
 */
package kd.epm.emr.business.rules.derivationrule.enums;

/** How a dimension derivation rule finds its value: by conditions, by association or by a mapping. */
public enum DerivationTypeEnum {
    CONDITION("1"), ASSOCIATE("2"), MAPPING("3");

    private final String value;

    DerivationTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
