// Stand-in for the host platform (kd.bos): a filter container asks whether its conditions are joined by "or".
package kd.bos.filter.events;

import java.util.EventObject;

public class CloseQueryByOrEvent extends EventObject {
    private boolean queryByOr;

    public CloseQueryByOrEvent(Object source) {
        super(source);
    }

    public boolean isQueryByOr() {
        return queryByOr;
    }

    public void setQueryByOr(boolean queryByOr) {
        this.queryByOr = queryByOr;
    }
}
