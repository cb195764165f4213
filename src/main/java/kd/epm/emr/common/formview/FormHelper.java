package kd.epm.emr.common.formview;

public class FormHelper {
}
