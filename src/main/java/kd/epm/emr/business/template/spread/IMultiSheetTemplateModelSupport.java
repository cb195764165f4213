package kd.epm.emr.business.template.spread;

public interface IMultiSheetTemplateModelSupport<T extends kd.epm.emr.business.template.model.TemplateInfo> {

}
