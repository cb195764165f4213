// Stand-in for the host platform (kd.bos): the fast-search part of a filter container.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FastSearchGridView extends Control {
}
