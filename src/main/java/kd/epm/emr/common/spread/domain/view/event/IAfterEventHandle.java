package kd.epm.emr.common.spread.domain.view.event;

/** A page that finishes a spread action once all its cells were handled. */
public interface IAfterEventHandle {
    void afterSpreadEventHandle(EventConstant.ActionName actionName);
}
