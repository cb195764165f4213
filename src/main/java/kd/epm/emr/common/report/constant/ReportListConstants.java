package kd.epm.emr.common.report.constant;

public class ReportListConstants {
}
