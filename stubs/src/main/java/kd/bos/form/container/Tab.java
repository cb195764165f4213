// Stand-in for the host platform (kd.bos): container control of the in-memory form runtime.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabBatchCloseListener;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** A tab container: its tab pages (items), the current tab, and listeners for selecting and closing tabs. */
public class Tab extends Container {
    private final List<TabSelectListener> selectListeners = new ArrayList<>();
    private final List<TabCloseListener> closeListeners = new ArrayList<>();
    private final List<TabBatchCloseListener> batchCloseListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        selectListeners.add(listener);
    }

    public void addTabCloseListener(TabCloseListener listener) {
        closeListeners.add(listener);
        record("listener", "tabClose:" + listener.getClass().getName());
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** A person clicks an item of the tab container (its menu). */
    public void fireItemClick(String itemKey) {
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey, itemKey));
        }
    }

    /** Clicks the current tab: the select listeners handle it as a selection. */
    public void click() {
        fireTabSelect(currentTab);
    }

    public void addTabBatchCloseListener(TabBatchCloseListener listener) {
        batchCloseListeners.add(listener);
    }

    /** A page shown in this container gets a tab keyed by its page id. */
    public void addTab(String tabKey) {
        TabPage page = new TabPage();
        page.setKey(tabKey);
        page.setView(view);
        getItems().add(page);
        currentTab = tabKey;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        record("activeTab", tabKey);
    }

    public void selectTab(String tabKey) {
        activeTab(tabKey);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    private void removeTabs(List<String> tabKeys) {
        getItems().removeIf(c -> tabKeys.contains(c.getKey()));
        if (tabKeys.contains(currentTab)) {
            currentTab = getItems().isEmpty() ? null : getItems().get(getItems().size() - 1).getKey();
        }
    }

    /** The host closes tabs: the batch listeners are told and the pages shown in them close. */
    public void batchCloseTabs(List<String> tabKeys) {
        record("batchCloseTabs", tabKeys);
        TabCloseEvent evt = new TabCloseEvent(this, tabKeys);
        for (TabBatchCloseListener l : new ArrayList<>(batchCloseListeners)) {
            l.tabBatchClose(evt);
        }
        removeTabs(tabKeys);
        for (String k : tabKeys) {
            IFormView v = view == null ? null : view.getView(k);
            if (v != null) {
                v.getFormShowParameter().setCloseCallBack(null); // closed by the host, not by a person: no close callback
                v.close();
            }
        }
    }

    /** A person selects a tab. */
    public void fireTabSelect(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(selectListeners)) {
            l.tabSelected(evt);
        }
    }

    /** A person closes tabs: the listeners are told and the tabs go. */
    public void fireTabClose(List<String> tabKeys) {
        record("closeTabs", tabKeys);
        TabCloseEvent evt = new TabCloseEvent(this, tabKeys);
        for (TabCloseListener l : new ArrayList<>(closeListeners)) {
            l.tabClose(evt);
        }
        removeTabs(tabKeys);
    }
}
