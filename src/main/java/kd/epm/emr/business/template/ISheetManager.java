package kd.epm.emr.business.template;

public interface ISheetManager {

}
