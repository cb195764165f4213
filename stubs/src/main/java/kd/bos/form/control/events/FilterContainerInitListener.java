// Stand-in for the host platform (kd.bos): control event of the in-memory form runtime.
package kd.bos.form.control.events;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;

public interface FilterContainerInitListener extends java.util.EventListener {
    default void filterContainerInit(FilterContainerInitEvent evt) {
    }

    default void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent evt) {
    }
}
