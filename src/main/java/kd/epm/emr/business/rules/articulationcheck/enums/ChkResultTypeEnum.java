/*
 * Per-rule result codes; a row already at FORCEPASS keeps it when a re-check fails, and only
 * UNPASS counts as failed.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

/** Result of one rule on one report; stored as the text of the index. */
public enum ChkResultTypeEnum {
    UNCHECK(0), PASS(1), UNPASS(2), FORCEPASS(3);

    private final int index;

    ChkResultTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
