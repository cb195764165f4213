// Stand-in for the host platform (kd.bos): field appearance metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {
}
