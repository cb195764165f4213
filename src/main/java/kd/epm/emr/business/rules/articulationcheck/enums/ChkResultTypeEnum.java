package kd.epm.emr.business.rules.articulationcheck.enums;

public enum ChkResultTypeEnum {
    PASS, UNPASS, FORCEPASS, UNCHECK;
}
