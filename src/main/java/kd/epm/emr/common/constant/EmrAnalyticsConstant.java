package kd.epm.emr.common.constant;

public interface EmrAnalyticsConstant {
}
