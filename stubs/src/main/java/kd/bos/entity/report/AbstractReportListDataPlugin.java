// Stand-in for the host platform (kd.bos): base of report data plug-ins.
package kd.bos.entity.report;

public class AbstractReportListDataPlugin {
}
