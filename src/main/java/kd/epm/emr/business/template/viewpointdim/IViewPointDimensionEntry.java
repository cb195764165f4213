package kd.epm.emr.business.template.viewpointdim;

public interface IViewPointDimensionEntry {

}
