package kd.epm.emr.common.constant;

public class EmrRuleConstant {
}
