// Stand-in for the host platform (kd.bos): listener of a report filter panel's search.
package kd.bos.report.filter;

import java.util.EventListener;

import kd.bos.report.events.SearchEvent;

public interface SearchListener extends EventListener {
    void search(SearchEvent evt);
}
