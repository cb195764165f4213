package kd.epm.emr.business.template;

public interface IMultiSheetTemplateModel<T extends kd.epm.emr.business.template.model.TemplateInfo> {

}
