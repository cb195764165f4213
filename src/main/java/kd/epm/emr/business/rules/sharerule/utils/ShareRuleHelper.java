package kd.epm.emr.business.rules.sharerule.utils;

public class ShareRuleHelper {
}
