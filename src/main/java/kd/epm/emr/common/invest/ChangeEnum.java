package kd.epm.emr.common.invest;

public enum ChangeEnum {
    ;
}
