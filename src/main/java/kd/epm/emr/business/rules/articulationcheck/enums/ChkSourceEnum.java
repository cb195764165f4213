/*
 * Codes of where a check started; the check task only tells REPORT apart, and any other code takes
 * the re-check path over existing check report rows.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

/** Where a check run was started from. */
public enum ChkSourceEnum {
    REPORT("0"), CHECK_REPORT("1"), RECHECK_REPORT("2");

    private final String sourceType;

    ChkSourceEnum(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceType() {
        return sourceType;
    }
}
