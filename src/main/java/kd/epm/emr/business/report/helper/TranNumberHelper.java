package kd.epm.emr.business.report.helper;

public class TranNumberHelper {
}
