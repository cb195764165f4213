/*
 * Keeps the ordered list of report tabs and the key of the selected one; ReportCacheService
 * serializes it into the page cache. Tabs are matched by key throughout. The selection is stored
 * as a key and also mirrored into each tab's selected flag, and removing the selected tab clears
 * the key.
 */
package kd.epm.emr.business.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.epm.emr.common.report.model.ReportTabInfo;

/** The tabs of the report page in order, and which one is selected. */
public class ReportTabManager implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<ReportTabInfo> tabs = new ArrayList<>();
    private String selectedKey;

    public List<ReportTabInfo> getTabs() { return tabs; }
    public Iterator<ReportTabInfo> iterator() { return tabs.iterator(); }
    public int getTabCount() { return tabs.size(); }

    public void addReportTabInfo(ReportTabInfo tab) {
        // Any tab with the same key is removed first, so the new tab goes to the end and a
        // selection on that key is cleared.
        releaseByKey(tab.getTabKey());
        tabs.add(tab);
    }

    /** Adds a tab unless one with that key is there: returns the existing tab's key, or empty when the tab was added. */
    public String addReportTab(ReportTabInfo tab) {
        ReportTabInfo old = searchTab(tab.getTabKey());
        if (old != null) {
            return old.getTabKey();
        }
        // New tabs go to the end of the list.
        tabs.add(tab);
        return "";
    }

    public ReportTabInfo searchTab(String tabKey) {
        for (ReportTabInfo t : tabs) {
            // Every listed tab needs a non-null key, since equals is called on it.
            if (t.getTabKey().equals(tabKey)) {
                return t;
            }
        }
        return null;
    }

    /** The first tab of the template (compared as text). */
    public ReportTabInfo searchTabByTemplateId(Object templateId) {
        for (ReportTabInfo t : tabs) {
            // Comparing the text forms lets a Long 5 match a String "5".
            if (Objects.equals(String.valueOf(t.getTemplateId()), String.valueOf(templateId))) {
                return t;
            }
        }
        // With no match the first tab is returned, whatever its template; the result is null only
        // when there are no tabs.
        return tabs.isEmpty() ? null : tabs.get(0);
    }

    public void setSelectReportTabInfo(String tabKey) {
        // A key with no tab still becomes the selected key, although no tab is flagged and
        // getCurrSelectReportTabInfo then returns null.
        selectedKey = tabKey;
        for (ReportTabInfo t : tabs) {
            t.setSelected(t.getTabKey().equals(tabKey));
        }
    }

    public ReportTabInfo getCurrSelectReportTabInfo() {
        return selectedKey == null ? null : searchTab(selectedKey);
    }

    public ReportTabInfo getFirstReportTabInfo() {
        return tabs.isEmpty() ? null : tabs.get(0);
    }

    /** The key of the tab before the given one (after it when it is the first), or null. */
    public String getLastTabKey(String tabKey) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getTabKey().equals(tabKey)) {
                // With tabs A, B and C, B gives A and A gives B; a single tab gives null because
                // index 1 is out of range.
                int j = i > 0 ? i - 1 : i + 1;
                return j < tabs.size() ? tabs.get(j).getTabKey() : null;
            }
        }
        return null;
    }

    public void releaseByKey(String tabKey) {
        // removeIf drops every tab with the key, not just the first one.
        tabs.removeIf(t -> t.getTabKey().equals(tabKey));
        if (tabKey != null && tabKey.equals(selectedKey)) {
            selectedKey = null;
        }
    }

    public void releaseAll() {
        tabs.clear();
        selectedKey = null;
    }
}
