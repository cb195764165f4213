// Stand-in for the host platform (kd.bos): custom control.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
}
