// Stand-in for the host platform (kd.bos): listener of list row clicks.
package kd.bos.list.events;

import java.util.EventListener;

public interface ListRowClickListener extends EventListener {
    default void listRowClick(ListRowClickEvent evt) {
    }

    default void listRowDoubleClick(ListRowClickEvent evt) {
    }
}
