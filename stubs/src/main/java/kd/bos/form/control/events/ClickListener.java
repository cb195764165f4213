// Stand-in for the host platform (kd.bos): control event of the in-memory form runtime.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener extends java.util.EventListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
