// Stand-in for the host platform (kd.bos): the open views of the one in-memory session, by page id.
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {
    /**
     * One instance for the whole JVM, where the host's getCurrent gives the current session's
     * manager; views stay here until removed or cleared.
     */
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new LinkedHashMap<>();
    private final Map<String, String> mainPageIds = new LinkedHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void put(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    /** The view of a page without running its plug-ins; the in-memory views are all at hand. */
    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }

    /** The open views in the order they were opened. */
    public java.util.Collection<IFormView> getViews() {
        return views.values();
    }

    public void putMainPageId(String pageId, String mainPageId) {
        mainPageIds.put(pageId, mainPageId);
    }

    public String getMainPageId(String pageId) {
        return mainPageIds.get(pageId);
    }

    /** Forgets every view (tests). */
    public void clear() {
        views.clear();
        mainPageIds.clear();
    }
}
