package kd.epm.emr.common.spread.domain.view.event;

/** A page where listeners register for spread actions. */
public interface IRegisterEvent {
    void registerBeforeEvent(EventConstant.ActionName name, NotifyListener listener);

    void registerAfterEvent(EventConstant.ActionName name, NotifyListener listener);

    NotifyListener unregisterBeforeEvent(EventConstant.ActionName name);

    NotifyListener unregisterAfterEvent(EventConstant.ActionName name);
}
