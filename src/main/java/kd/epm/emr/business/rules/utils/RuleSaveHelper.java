package kd.epm.emr.business.rules.utils;

public class RuleSaveHelper {
}
