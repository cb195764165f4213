package kd.epm.emr.business.rules.derivationrule.utils;

public class DerivationRuleHelper {
}
