// Stand-in for the host platform (kd.bos): list event of the in-memory form runtime.
package kd.bos.form.events;

public interface SetFilterListener extends java.util.EventListener {
    void setFilter(SetFilterEvent evt);
}
