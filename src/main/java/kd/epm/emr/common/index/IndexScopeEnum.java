package kd.epm.emr.common.index;

public enum IndexScopeEnum {
    ;
}
