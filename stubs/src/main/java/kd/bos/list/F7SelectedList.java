// Stand-in for the host platform (kd.bos): selected-items list control of the in-memory form runtime: keeps its items and fires removals and a
// new order.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.F7SelectedListSortEvent;
import kd.bos.list.events.F7SelectedListSortListener;

public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();
    private final List<F7SelectedListSortListener> sortListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener l) {
        removeListeners.add(l);
    }

    /** Told (with a null item) when a person removes all items. */
    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener l) {
        removeAllListeners.add(l);
    }

    public void addF7SelectedListSortListener(F7SelectedListSortListener l) {
        sortListeners.add(l);
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    public void addItems(List<ValueTextItem> newItems) {
        items.addAll(newItems);
        client();
    }

    public void removeAllItems() {
        items.clear();
        client();
    }

    private void client() {
        List<Object> values = new ArrayList<>();
        for (ValueTextItem i : items) {
            values.add(i.getValue());
        }
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "setItems", values);
    }

    /** A person removes the item of the value. */
    public void fireRemove(String value) {
        items.removeIf(i -> String.valueOf(i.getValue()).equals(value));
        F7SelectedListRemoveEvent evt = new F7SelectedListRemoveEvent(this, value);
        for (F7SelectedListRemoveListener l : new ArrayList<>(removeListeners)) {
            l.RemoveClick(evt);
        }
    }

    /** A person removes all items. */
    public void fireRemoveAll() {
        items.clear();
        F7SelectedListRemoveEvent evt = new F7SelectedListRemoveEvent(this, null);
        for (F7SelectedListRemoveListener l : new ArrayList<>(removeAllListeners)) {
            l.RemoveClick(evt);
        }
    }

    /** A person drags the items into this order of values. */
    public void fireSort(List<String> values) {
        F7SelectedListSortEvent evt = new F7SelectedListSortEvent(this, values);
        for (F7SelectedListSortListener l : new ArrayList<>(sortListeners)) {
            l.sort(evt);
        }
    }
}
