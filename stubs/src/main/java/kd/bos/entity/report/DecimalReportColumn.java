// Stand-in for the host platform (kd.bos): report column.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
}
