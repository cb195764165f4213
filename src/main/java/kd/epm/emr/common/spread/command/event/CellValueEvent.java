package kd.epm.emr.common.spread.command.event;

public class CellValueEvent {
}
