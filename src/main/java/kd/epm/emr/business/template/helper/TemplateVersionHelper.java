package kd.epm.emr.business.template.helper;

public class TemplateVersionHelper {

}
