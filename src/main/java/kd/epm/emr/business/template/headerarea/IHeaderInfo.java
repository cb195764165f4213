package kd.epm.emr.business.template.headerarea;

public interface IHeaderInfo {

}
