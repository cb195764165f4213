// Stand-in for the host platform (kd.bos): listener of a selected-items list being cleared.
package kd.bos.list.events;

import java.util.EventListener;

public interface F7SelectedListRemoveAllListener extends EventListener {
    void removeAllClick(F7SelectedListRemoveEvent evt);
}
