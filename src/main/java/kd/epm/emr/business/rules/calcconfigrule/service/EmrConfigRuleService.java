package kd.epm.emr.business.rules.calcconfigrule.service;

public class EmrConfigRuleService {
}
