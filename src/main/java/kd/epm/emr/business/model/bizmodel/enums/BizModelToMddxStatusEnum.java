/*
 * Codes stored in the record's status field: BizModeltoMDDXService writes 1 at the start, then 2
 * or 3.
 */
package kd.epm.emr.business.model.bizmodel.enums;

/** Status of a business model's MDDX upgrade record. */
public enum BizModelToMddxStatusEnum {
    PROCESSING("1"),
    SUCCESS("2"),
    FAILED("3");

    private final String value;

    BizModelToMddxStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
