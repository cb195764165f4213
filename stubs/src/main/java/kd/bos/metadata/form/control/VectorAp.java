// Stand-in for the host platform (kd.bos): form metadata: a vector (icon) control.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp<VectorAp> {
}
