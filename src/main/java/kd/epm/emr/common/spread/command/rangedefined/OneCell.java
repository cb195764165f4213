package kd.epm.emr.common.spread.command.rangedefined;

public class OneCell {
}
