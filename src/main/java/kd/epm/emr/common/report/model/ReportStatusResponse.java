package kd.epm.emr.common.report.model;

public class ReportStatusResponse {
}
