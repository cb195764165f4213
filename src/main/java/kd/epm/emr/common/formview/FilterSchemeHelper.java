package kd.epm.emr.common.formview;

public class FilterSchemeHelper {
}
