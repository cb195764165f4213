package kd.epm.emr.business.rules.transfer.exports;

public class RuleTaskExportService {
}
