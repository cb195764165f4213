package kd.epm.emr.common.spread.command.rangedefined;

public enum ToolBarItemsEnum {
    ;
}
