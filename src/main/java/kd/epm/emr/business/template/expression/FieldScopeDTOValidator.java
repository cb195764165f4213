package kd.epm.emr.business.template.expression;

public class FieldScopeDTOValidator {

}
