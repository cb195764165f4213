// Stand-in for the host platform (kd.bos): container control of the in-memory form runtime.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    private boolean collapsed;

    public void setCollapse(boolean collapsed) {
        this.collapsed = collapsed;
        record("collapse", collapsed);
    }

    public boolean isCollapse() {
        return collapsed;
    }
}
