package kd.epm.emr.business.template.importexport.dto;

public class TemplateImportResult {

}
