package kd.epm.emr.common.spread.command.event;

public interface SpreadActionListener {
}
