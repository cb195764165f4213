package kd.epm.emr.common.metrics;

public class EmrBizMetricsServiceHelper {
}
