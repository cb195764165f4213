package kd.epm.emr.business.template.areasetting;

public class FieldScopeDTO {

}
