// Stand-in for the host platform (kd.bos): field event of the in-memory form runtime.
package kd.bos.form.field.events;

import java.util.EventListener;

public interface BeforeF7SelectListener extends EventListener {
}
