// Stand-in for the host platform (kd.bos): filter event.
package kd.bos.filter.events;

import java.util.EventObject;

public class CloseQueryByOrEvent extends EventObject {
}
