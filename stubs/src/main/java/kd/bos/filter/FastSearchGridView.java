// Stand-in for the host platform (kd.bos): fast search grid.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FastSearchGridView extends Control {
}
