// Stand-in for the host platform (kd.bos): selected-items list control of the in-memory form runtime.
package kd.bos.list;

import kd.bos.form.control.Control;

public class F7SelectedList extends Control {
}
