// Stand-in for the host platform (kd.bos): a tree list row is expanded.
package kd.bos.form.field.events;

import java.util.EventObject;

public class ListExpandEvent extends EventObject {
    private final Object rowKey;

    public ListExpandEvent(Object source, Object rowKey) {
        super(source);
        this.rowKey = rowKey;
    }

    public Object getRowKey() {
        return rowKey;
    }
}
