package kd.epm.emr.common.adjust.model;

public class AdjustInformationCollector {
}
