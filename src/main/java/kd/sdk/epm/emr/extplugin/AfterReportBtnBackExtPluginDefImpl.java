package kd.sdk.epm.emr.extplugin;

public class AfterReportBtnBackExtPluginDefImpl {
}
