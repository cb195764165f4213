// Stand-in for the host platform (kd.bos): base class of every control of an in-memory form view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import standin.Trace;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public Control() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A click by a person: beforeClick (may cancel), then click, on every listener, then the operation the control is
     * bound to ({@code <formId>.control.<key>.operation=<key>}). */
    public void fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
        String bound = standin.Registry.control(view.getEntityId(), key + ".operation");
        if (bound != null) {
            view.invokeOperation(bound);
        }
    }

    public void setVisible(boolean visible) {
        if (view != null) {
            view.setVisible(visible, key);
        }
    }

    public void setEnable(boolean enable) {
        if (view != null) {
            view.setEnable(enable, key);
        }
    }

    public void setDraggable(boolean draggable) {
        record("draggable", draggable);
    }

    public void setDroppable(boolean droppable) {
        record("droppable", droppable);
    }

    /** Records a state change of this control for standin.Host to print. */
    protected void record(String what, Object value) {
        Trace.add("control", "form", view == null ? null : view.getFormShowParameter().getFormId(), "key", key, what, value);
    }
}
