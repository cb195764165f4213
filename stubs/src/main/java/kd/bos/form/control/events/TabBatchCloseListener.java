// Stand-in for the host platform (kd.bos): control event of the in-memory form runtime.
package kd.bos.form.control.events;

/** Told when tabs of a tab container are closed together (Tab.batchCloseTabs). */
public interface TabBatchCloseListener extends java.util.EventListener {
    void tabBatchClose(TabCloseEvent evt);
}
