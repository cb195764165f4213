package kd.epm.emr.common.adjust.constant;

public class EmrAdjustControlConstant {
}
