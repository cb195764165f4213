package kd.epm.emr.business.adanalytics.spread.head;

public class MutilHeadVoHelper {
}
