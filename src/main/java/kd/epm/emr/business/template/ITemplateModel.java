package kd.epm.emr.business.template;

public interface ITemplateModel<T extends kd.epm.emr.business.template.model.TemplateInfo> {

}
