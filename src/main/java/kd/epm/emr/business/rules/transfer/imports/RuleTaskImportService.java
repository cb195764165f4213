package kd.epm.emr.business.rules.transfer.imports;

public class RuleTaskImportService {
}
