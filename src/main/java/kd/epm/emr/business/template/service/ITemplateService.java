package kd.epm.emr.business.template.service;

public interface ITemplateService {

}
