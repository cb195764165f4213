// Stand-in for the host platform (kd.bos): base of report data plug-ins: a report list asks it for the rows of a query.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    /** The rows of the report for the query (selectedObj: the row a drill-down starts from, or null). */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
