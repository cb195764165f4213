package kd.epm.emr.business.template.viewpointdim;

public class DefaultViewPointDimensionEntry {

}
