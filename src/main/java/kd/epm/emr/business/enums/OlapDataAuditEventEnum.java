/*
 * Names the audit event of an OLAP data write and carries the text code it is stored under.
 */
package kd.epm.emr.business.enums;

/** The events an OLAP data write is audited under. */
public enum OlapDataAuditEventEnum {
    Report("report");

    private final String code;

    OlapDataAuditEventEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
