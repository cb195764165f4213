// Stand-in for the host platform (kd.bos): one of the links a list cell shows was clicked (the link's key, the column and the row).
package kd.bos.list.events;

import java.util.EventObject;

public class ListHyperLinkClickEvent extends EventObject {
    private final String key;
    private final String colId;
    private final int row;

    public ListHyperLinkClickEvent(Object source, String key, String colId, int row) {
        super(source);
        this.key = key;
        this.colId = colId;
        this.row = row;
    }

    public String getKey() {
        return key;
    }

    public String getColId() {
        return colId;
    }

    public int getRow() {
        return row;
    }
}
