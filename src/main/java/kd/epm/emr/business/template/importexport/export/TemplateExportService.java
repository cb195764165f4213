package kd.epm.emr.business.template.importexport.export;

public class TemplateExportService {

}
