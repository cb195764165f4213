package kd.epm.emr.business.rules.sharerule.service;

public class ShareRuleEngineService {
}
