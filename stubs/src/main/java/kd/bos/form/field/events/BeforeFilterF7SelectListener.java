// Stand-in for the host platform (kd.bos): listener of a filter field's F7.
package kd.bos.form.field.events;

import java.util.EventListener;

public interface BeforeFilterF7SelectListener extends EventListener {
    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
