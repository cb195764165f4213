package kd.epm.emr.business.rules.ruletask.utils;

public class RuleTaskNodeCustomBuilder {
}
