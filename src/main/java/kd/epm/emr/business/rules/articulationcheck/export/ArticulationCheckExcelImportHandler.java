package kd.epm.emr.business.rules.articulationcheck.export;

public class ArticulationCheckExcelImportHandler {
}
