package kd.epm.emr.common.spread.domain.view.event;

/** A page told before and after each spread action. */
public interface ISpreadListener {
    void doBeforeNotify(NotifyEvent event);

    void doAfterNotify(NotifyEvent event);
}
