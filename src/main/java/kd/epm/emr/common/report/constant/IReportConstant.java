package kd.epm.emr.common.report.constant;

public interface IReportConstant {
}
