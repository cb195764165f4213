// Stand-in for the host platform (kd.bos): listener deciding whether a filter container may join its conditions by "or".
package kd.bos.filter.events;

import java.util.EventListener;

public interface CloseQueryByOrListener extends EventListener {
    void setQueryByOr(CloseQueryByOrEvent evt);
}
