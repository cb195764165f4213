/*
 * Stored codes of member range entries; the scope test acts on INBOUND and OUTBOUND only, so
 * DETAIL entries never include or exclude a report.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

/** How a rule's member range entry applies: members it runs for, members it skips, or dimensions checked per detail member. */
public enum MemberRangeTypeEnum {
    INBOUND("1"), OUTBOUND("2"), DETAIL("3");

    private final String type;

    MemberRangeTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
