// Stand-in for the host platform (kd.bos): split container control of the in-memory form runtime.
package kd.bos.form.control;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;

public class SplitContainer extends Container {
    public void hidePanel(SplitDirection direction, boolean hide) {
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "hidePanel", direction.name(), hide);
    }

    /** Collapses (or opens) the panel of the given key. */
    public void setCollapse(String panelKey, boolean collapse) {
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "setCollapse", panelKey, collapse);
    }
}
