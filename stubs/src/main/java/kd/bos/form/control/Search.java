// Stand-in for the host platform (kd.bos): search box control of the in-memory form runtime.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();
    private String searchKey;

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** The text last searched for. */
    public String getSearchKey() {
        return searchKey;
    }

    /** A person types the text and presses enter. */
    public void fireSearchEnter(String text) {
        searchKey = text;
        record("search", text);
        SearchEnterEvent evt = new SearchEnterEvent(this, text, Collections.emptyList());
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(evt);
        }
    }
}
