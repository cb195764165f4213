package kd.epm.emr.business.template.headerarea;

public interface IHeaderObject {

}
