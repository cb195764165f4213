package kd.epm.emr.business.report.helper;

public interface IReportLog {
}
