package kd.epm.emr.business.rules.ruletask.utils;

public abstract class AbstractRuleTaskCustomBuilder {
}
