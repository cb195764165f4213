/*
 * Stored status codes of a rule; only rules whose status is the enable code are picked up by the
 * check's template-to-rules map.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

/** Status of an articulation check rule. */
public enum CHKFormulaStatusEnum {
    disable("0"), enable("1");

    private final String index;

    CHKFormulaStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
