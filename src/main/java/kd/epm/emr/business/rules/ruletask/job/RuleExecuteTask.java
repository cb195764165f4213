package kd.epm.emr.business.rules.ruletask.job;

public class RuleExecuteTask {
}
