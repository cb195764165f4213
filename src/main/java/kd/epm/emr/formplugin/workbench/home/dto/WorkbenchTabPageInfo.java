package kd.epm.emr.formplugin.workbench.home.dto;

public class WorkbenchTabPageInfo {
}
