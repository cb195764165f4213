package kd.epm.emr.business.template.service.impl;

public class TemplateMemberQuoteServiceImpl {

}
