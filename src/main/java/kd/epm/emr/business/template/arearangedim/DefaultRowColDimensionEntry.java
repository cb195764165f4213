package kd.epm.emr.business.template.arearangedim;

public class DefaultRowColDimensionEntry {

}
