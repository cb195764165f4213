package kd.epm.emr.business.template.model;

public class TemplateModel<T extends TemplateInfo> {

}
