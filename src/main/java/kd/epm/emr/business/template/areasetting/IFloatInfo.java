package kd.epm.emr.business.template.areasetting;

public interface IFloatInfo {

}
