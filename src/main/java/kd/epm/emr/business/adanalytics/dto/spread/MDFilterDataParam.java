package kd.epm.emr.business.adanalytics.dto.spread;

public class MDFilterDataParam {
}
