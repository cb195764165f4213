// Stand-in for the host platform (kd.bos): filter container.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
}
