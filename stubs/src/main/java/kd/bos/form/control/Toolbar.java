// Stand-in for the host platform (kd.bos): toolbar control of the in-memory form runtime: a click on an item fires beforeItemClick (may cancel),
// then itemClick, then the operation the item is bound to.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control implements kd.bos.form.control.events.ISuportClick {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** A person clicks the item: its operation key is the operation it is bound to
     * ({@code <formId>.control.<item>.operation=<key>}, run after itemClick), else the item key. */
    public void fireItemClick(String itemKey) {
        String bound = standin.Registry.control(view.getEntityId(), itemKey + ".operation");
        String opKey = bound != null ? bound : itemKey;
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, opKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            record("itemClickCancelled", itemKey);
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, opKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(evt);
        }
        if (bound != null) {
            view.invokeOperation(bound);
        }
    }
}
