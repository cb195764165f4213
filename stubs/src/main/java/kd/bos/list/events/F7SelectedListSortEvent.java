// Stand-in for the host platform (kd.bos): list event.
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListSortEvent extends EventObject {
}
