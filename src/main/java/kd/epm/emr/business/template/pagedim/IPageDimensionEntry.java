package kd.epm.emr.business.template.pagedim;

public interface IPageDimensionEntry {

}
