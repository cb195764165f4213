package kd.epm.emr.common.invest;

public enum InvChangeTypeEnum {
    ;
}
