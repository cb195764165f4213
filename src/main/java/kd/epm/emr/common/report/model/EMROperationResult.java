package kd.epm.emr.common.report.model;

public class EMROperationResult {
}
