// Stand-in for the host platform (kd.bos): the items of a selected-items list were put in a new order.
package kd.bos.list.events;

import java.util.EventObject;
import java.util.List;

public class F7SelectedListSortEvent extends EventObject {
    private final List<String> sortItems;

    public F7SelectedListSortEvent(Object source, List<String> sortItems) {
        super(source);
        this.sortItems = sortItems;
    }

    public List<String> getSortItems() {
        return sortItems;
    }
}
