package kd.epm.emr.formplugin.workbench.schema.dto;

public class SchemeInfo {
}
