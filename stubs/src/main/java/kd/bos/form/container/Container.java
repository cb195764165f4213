// Stand-in for the host platform (kd.bos): container control of the in-memory form runtime.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A control holding other controls (its items). */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private boolean collapsed;

    public List<Control> getItems() {
        return items;
    }

    public void setCollapse(boolean collapsed) {
        this.collapsed = collapsed;
        record("collapse", collapsed);
    }

    public boolean isCollapse() {
        return collapsed;
    }
}
