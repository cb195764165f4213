package kd.epm.emr.common.spread.domain.view.event;

public class NotifyEvent {
}
