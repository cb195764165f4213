package kd.epm.emr.common.spread.domain.view.event;

import java.util.EventObject;

/** A spread action told to the page's listeners: what it acts on, which action, and a value a before-listener may replace. */
public class NotifyEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final EventConstant.ActionName actionName;
    private Object checkParam;
    private boolean cancel;

    public NotifyEvent(Object source, EventConstant.ActionName actionName) {
        this(source, actionName, null);
    }

    public NotifyEvent(Object source, EventConstant.ActionName actionName, Object checkParam) {
        super(source);
        this.actionName = actionName;
        this.checkParam = checkParam;
    }

    public EventConstant.ActionName getActionName() {
        return actionName;
    }

    /** The data the action came with (e.g. the posted values of a multi-cell update). */
    public Object getParam() {
        return checkParam;
    }

    public Object getCheckParam() {
        return checkParam;
    }

    public void setCheckParam(Object checkParam) {
        this.checkParam = checkParam;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
