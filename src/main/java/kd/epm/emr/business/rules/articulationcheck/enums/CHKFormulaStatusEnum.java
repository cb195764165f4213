package kd.epm.emr.business.rules.articulationcheck.enums;

public enum CHKFormulaStatusEnum {
    enable, disable;
}
