package kd.epm.emr.common.dataadjust.enums;

public enum DataAdjustMarkEnum {
    ;
}
