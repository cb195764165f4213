package kd.epm.emr.business.template.importexport.impor;

public class TemplateImportService {

}
