package kd.epm.emr.business.rules.ruletask.service;

public class RuleTaskDataServiceImpl {
}
