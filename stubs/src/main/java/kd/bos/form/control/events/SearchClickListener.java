// Stand-in for the host platform (kd.bos): control event of the in-memory form runtime.
package kd.bos.form.control.events;

public interface SearchClickListener extends java.util.EventListener {
    void click(SearchClickEvent evt);
}
