package kd.epm.emr.business.rules.sharerule.sharefactor;

public class ShareFactorHelper {
}
