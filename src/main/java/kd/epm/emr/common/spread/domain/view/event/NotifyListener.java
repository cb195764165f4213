package kd.epm.emr.common.spread.domain.view.event;

/** Handles one spread action. */
@FunctionalInterface
public interface NotifyListener {
    void doNotify(NotifyEvent event);
}
