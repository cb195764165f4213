package kd.epm.emr.common.analysis;

public enum AnalysisQueryTypeEnum {
    ;
}
