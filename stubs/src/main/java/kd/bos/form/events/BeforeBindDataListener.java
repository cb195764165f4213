// Stand-in for the host platform (kd.bos): form event of the in-memory form runtime.
package kd.bos.form.events;

public interface BeforeBindDataListener extends java.util.EventListener {
    void beforeBindData(BeforeBindDataEvent evt);
}
