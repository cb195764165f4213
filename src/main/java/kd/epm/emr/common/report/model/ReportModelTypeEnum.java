/*
 * The two model kinds a report tab can hold, REPORT and REALTEMPLATE.
 */
package kd.epm.emr.common.report.model;

public enum ReportModelTypeEnum {
    REPORT,
    REALTEMPLATE;

}
