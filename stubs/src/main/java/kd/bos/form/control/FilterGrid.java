// Stand-in for the host platform (kd.bos): filter grid control of the in-memory form runtime: keeps the condition (rows of field, compare type,
// values) a person entered, its columns, and fires the F7 of a filter field.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterGrid extends Control {
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private final FilterGridState state = new FilterGridState();

    /** The condition the grid holds. */
    public static class FilterGridState implements java.io.Serializable {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }

    private void client(String method, Object... args) {
        view.getService(IClientViewProxy.class).invokeControlMethod(key, method, args);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener l) {
        f7Listeners.add(l);
    }

    public void addItemClickListener(ItemClickListener l) {
        itemClickListeners.add(l);
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    /** Shows the condition (also what a person enters). */
    public void SetValue(FilterCondition condition) {
        state.filterCondition = condition == null ? new FilterCondition() : condition;
        client("setValue", state.filterCondition.getFilterRow().size());
    }

    /** The entity whose fields the grid filters. */
    public void setEntityNumber(String entityNumber) {
        client("setEntityNumber", entityNumber);
    }

    public void setMainEntityType(kd.bos.entity.MainEntityType type) {
        setEntityNumber(type == null ? null : type.getName());
    }

    /** The fields offered (maps of fieldName, caption, type, ...). */
    public void setFilterColumns(List<Map<String, Object>> columns) {
        client("setFilterColumns", columns.size());
    }

    /** A person opens the F7 of the field in the row. */
    public void fireBeforeF7Select(String fieldName, int row, String refEntityId) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName, row, refEntityId, true);
        for (BeforeFilterF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
    }

    /** A person clicks an item (button) of the grid. */
    public void fireItemClick(String itemKey) {
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, itemKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(evt);
        }
    }

    /** A filter F7 the grid opened returned: its value is kept for the grid's client. */
    public void closedCallBack(ClosedCallBackEvent e) {
        client("closedCallBack", e.getActionId(), String.valueOf(e.getReturnData()));
    }
}
