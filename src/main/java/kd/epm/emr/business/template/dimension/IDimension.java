package kd.epm.emr.business.template.dimension;

public interface IDimension {

}
