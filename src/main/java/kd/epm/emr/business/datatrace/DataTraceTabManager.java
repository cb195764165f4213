/*
 * Keeps the open tabs in a list, in the order they were added. It finds a tab by key, picks the
 * tab to show next when one is closed, and removes tabs by key.
 */
package kd.epm.emr.business.datatrace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The open tabs of the data-trace page, in opening order. */
public class DataTraceTabManager implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<DataTraceTabInfo> tabs = new ArrayList<>();

    public void addTab(DataTraceTabInfo tab) {
        // Adding a tab with a key already in use drops the old tab, so the new one goes to the end
        // of the list and keys stay unique.
        releaseByKey(tab.getTabKey());
        tabs.add(tab);
    }

    public Iterator<DataTraceTabInfo> iterator() { return tabs.iterator(); }

    public DataTraceTabInfo searchTab(String tabKey) {
        for (DataTraceTabInfo t : tabs) {
            if (t.getTabKey() != null && t.getTabKey().equals(tabKey)) {
                return t;
            }
        }
        // When nothing matches, a null key falls back to the first tab, and any other key gives
        // null. An empty list always gives null.
        return tabs.isEmpty() || tabKey != null ? null : tabs.get(0);
    }

    public int getTabCount() { return tabs.size(); }

    /** The key of the tab before the given one (or after it when it is the first). */
    public String getLastTabKey(String tabKey) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getTabKey().equals(tabKey)) {
                // With tabs [a, b, c], b gives a, a gives b, and a lone tab gives null because j
                // runs past the end.
                int j = i > 0 ? i - 1 : i + 1;
                return j < tabs.size() ? tabs.get(j).getTabKey() : null;
            }
        }
        return null;
    }

    public void releaseByKey(String tabKey) {
        tabs.removeIf(t -> t.getTabKey() != null && t.getTabKey().equals(tabKey));
    }
}
