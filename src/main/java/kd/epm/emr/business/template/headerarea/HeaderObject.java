package kd.epm.emr.business.template.headerarea;

public class HeaderObject {

}
