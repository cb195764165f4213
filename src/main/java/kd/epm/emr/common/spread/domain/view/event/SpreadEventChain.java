package kd.epm.emr.common.spread.domain.view.event;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/** The listener registered before and after each spread action (one per action; a later one replaces it). */
public class SpreadEventChain implements Serializable {
    private static final long serialVersionUID = 1L;
    private final transient Map<EventConstant.ActionName, NotifyListener> before = new EnumMap<>(EventConstant.ActionName.class);
    private final transient Map<EventConstant.ActionName, NotifyListener> after = new EnumMap<>(EventConstant.ActionName.class);

    public void registerBeforeEvent(EventConstant.ActionName name, NotifyListener listener) {
        before.put(name, listener);
    }

    public void registerAfterEvent(EventConstant.ActionName name, NotifyListener listener) {
        after.put(name, listener);
    }

    public NotifyListener unregisterBeforeEvent(EventConstant.ActionName name) {
        return before.remove(name);
    }

    public NotifyListener unregisterAfterEvent(EventConstant.ActionName name) {
        return after.remove(name);
    }

    public boolean containsBeforeActionName(EventConstant.ActionName name) {
        return before.containsKey(name);
    }

    public boolean containsAfterActionName(EventConstant.ActionName name) {
        return after.containsKey(name);
    }

    public NotifyListener getListener(boolean isBefore, EventConstant.ActionName name) {
        return (isBefore ? before : after).get(name);
    }
}
