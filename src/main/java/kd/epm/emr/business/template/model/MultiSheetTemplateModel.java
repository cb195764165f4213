package kd.epm.emr.business.template.model;

public class MultiSheetTemplateModel<T extends TemplateInfo> {

}
