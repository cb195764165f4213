/*
 * Identifies the source that opened a data trace page by a short text number.
 */
package kd.epm.emr.business.enums;

/** Where a data trace page was opened from. */
public enum DataTraceSourceEnum {
    REPORT("report");

    private final String number;

    DataTraceSourceEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
