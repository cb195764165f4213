package kd.epm.emr.common.template.importexport;

public interface TemplateImportExportConstant {
}
