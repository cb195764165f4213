package kd.epm.emr.common.template.enums;

public enum TemplateShowTypeEnum {
    ;
}
