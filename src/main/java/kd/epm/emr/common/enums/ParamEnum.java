package kd.epm.emr.common.enums;

public enum ParamEnum {
    ;
}
