package kd.epm.emr.common.allinone.enums;

public enum MergeTaskTypeEnum {
    ;
}
