package kd.epm.emr.common.report;

public enum ReportStatusEnum {
    ;
}
