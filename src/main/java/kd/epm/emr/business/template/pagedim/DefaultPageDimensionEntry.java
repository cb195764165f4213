package kd.epm.emr.business.template.pagedim;

public class DefaultPageDimensionEntry {

}
