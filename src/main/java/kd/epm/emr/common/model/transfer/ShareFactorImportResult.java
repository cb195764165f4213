package kd.epm.emr.common.model.transfer;

public class ShareFactorImportResult {
}
