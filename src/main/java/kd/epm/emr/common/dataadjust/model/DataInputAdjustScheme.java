package kd.epm.emr.common.dataadjust.model;

public class DataInputAdjustScheme {
}
