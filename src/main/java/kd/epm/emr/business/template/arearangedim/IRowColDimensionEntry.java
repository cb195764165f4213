package kd.epm.emr.business.template.arearangedim;

public interface IRowColDimensionEntry {

}
