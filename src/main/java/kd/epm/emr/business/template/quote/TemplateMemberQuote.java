package kd.epm.emr.business.template.quote;

public class TemplateMemberQuote {

}
