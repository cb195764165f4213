package kd.epm.emr.common.template.importexport;

/** Marks the pages of one area that share its keys; the keys those pages read are declared in the pages. */
public interface TemplateImportExportConstant {
}
