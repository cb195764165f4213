package kd.epm.emr.business.rules.articulationcheck.enums;

public enum ChkSourceEnum {
    CHECK_REPORT, RECHECK_REPORT;
}
