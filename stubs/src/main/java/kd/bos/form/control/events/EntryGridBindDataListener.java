// Stand-in for the host platform (kd.bos): control event of the in-memory form runtime.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener extends java.util.EventListener {
    default void entryGridBindData(EntryGridBindDataEvent evt) {
    }
}
