// Stand-in for the host platform (kd.bos): split container control of the in-memory form runtime.
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;

public class SplitContainer extends Container {
    private final Map<String, Boolean> hidden = new LinkedHashMap<>();
    private final Map<String, Boolean> collapsed = new LinkedHashMap<>();

    public void hidePanel(SplitDirection direction, boolean hide) {
        hidden.put(direction.name(), hide);
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "hidePanel", direction.name(), hide);
    }

    public boolean isPanelHidden(SplitDirection direction) {
        return Boolean.TRUE.equals(hidden.get(direction.name()));
    }

    /** Collapses (or opens) the panel of the given key. */
    public void setCollapse(String panelKey, boolean collapse) {
        collapsed.put(panelKey, collapse);
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "setCollapse", panelKey, collapse);
    }
}
