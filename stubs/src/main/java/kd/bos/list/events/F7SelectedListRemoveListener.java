// Stand-in for the host platform (kd.bos): listener of a selected-items list's removals.
package kd.bos.list.events;

import java.util.EventListener;

public interface F7SelectedListRemoveListener extends EventListener {
    void RemoveClick(F7SelectedListRemoveEvent evt);
}
