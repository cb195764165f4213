// Stand-in for the host platform (kd.bos): report event.
package kd.bos.report.events;

import java.util.EventObject;

public class SearchEvent extends EventObject {
}
