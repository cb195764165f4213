package kd.epm.emr.business.rules.pccalcrule.utils;

public class PcCalcRuleHelper {
}
