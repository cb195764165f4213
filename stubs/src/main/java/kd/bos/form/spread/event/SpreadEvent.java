// Stand-in for the host platform (kd.bos): spread event.
package kd.bos.form.spread.event;

import java.util.EventObject;

public class SpreadEvent extends EventObject {
}
