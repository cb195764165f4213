package kd.epm.emr.business.template.headerarea;

public class HeaderInfo {

}
