// Stand-in for the host platform (kd.bos): listener of a basedata field's F7 result.
package kd.bos.form.field.events;

import java.util.EventListener;

public interface AfterF7SelectListener extends EventListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
