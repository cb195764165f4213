// Stand-in for the host platform (kd.bos): container control of the in-memory form runtime.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** A tab container: its current tab, and listeners for selecting and closing tabs. */
public class Tab extends Container {
    private final List<TabSelectListener> selectListeners = new ArrayList<>();
    private final List<TabCloseListener> closeListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        selectListeners.add(listener);
    }

    public void addTabCloseListener(TabCloseListener listener) {
        closeListeners.add(listener);
        record("listener", "tabClose:" + listener.getClass().getName());
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        record("activeTab", tabKey);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** A person selects a tab. */
    public void fireTabSelect(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(selectListeners)) {
            l.tabSelected(evt);
        }
    }

    /** A person closes tabs: the listeners are told. */
    public void fireTabClose(List<String> tabKeys) {
        record("closeTabs", tabKeys);
        TabCloseEvent evt = new TabCloseEvent(this, tabKeys);
        for (TabCloseListener l : new ArrayList<>(closeListeners)) {
            l.tabClose(evt);
        }
    }
}
