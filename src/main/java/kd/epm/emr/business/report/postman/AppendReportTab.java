/*
 * Lets a report page that is already open receive further tabs from a postman.
 */
package kd.epm.emr.business.report.postman;

/** A report page that takes more tabs from a postman while it is open. */
public interface AppendReportTab {
    void appendReportTab(AbstractReportPostman postman);
}
