// Stand-in for the host platform (kd.bos): field editor of the in-memory form runtime.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
