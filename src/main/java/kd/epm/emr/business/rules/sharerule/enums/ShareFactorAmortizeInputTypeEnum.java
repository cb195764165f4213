/*
 * Codes "1" and "2" name the two input types. There is no lookup method, so callers match a stored
 * code against getCode.
 */
package kd.epm.emr.business.rules.sharerule.enums;

/** How the values of an amortize share factor are entered: by hand or from an associated metric. */
public enum ShareFactorAmortizeInputTypeEnum {
    MANUAL("1"), ASSOCIATE_METRIC("2");

    private final String code;

    ShareFactorAmortizeInputTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
