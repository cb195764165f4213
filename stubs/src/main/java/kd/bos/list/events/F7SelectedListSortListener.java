// Stand-in for the host platform (kd.bos): listener of a selected-items list's new order.
package kd.bos.list.events;

import java.util.EventListener;

public interface F7SelectedListSortListener extends EventListener {
    void sort(F7SelectedListSortEvent evt);
}
