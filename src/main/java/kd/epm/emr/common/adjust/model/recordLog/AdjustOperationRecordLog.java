package kd.epm.emr.common.adjust.model.recordLog;

public class AdjustOperationRecordLog {
}
