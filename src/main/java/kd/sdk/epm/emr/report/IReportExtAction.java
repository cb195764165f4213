package kd.sdk.epm.emr.report;

public interface IReportExtAction {
}
