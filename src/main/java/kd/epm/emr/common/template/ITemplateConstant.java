package kd.epm.emr.common.template;

public interface ITemplateConstant {
}
