package kd.epm.emr.business.template;

public class ObjectConvertUtils {

}
