// Stand-in for the host platform (kd.bos): markdown control.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
}
