package kd.epm.emr.common.thread.define;

public enum EmrThreadPoolDefEnum {
    ;
}
