package kd.epm.emr.business.template.dimension;

public class FloatParameterSetting {

}
