package kd.epm.emr.business.template.model;

public class FloatCellInfo {

}
