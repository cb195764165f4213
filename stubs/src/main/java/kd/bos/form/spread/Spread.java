// Stand-in for the host platform (kd.bos): spread sheet control of the in-memory form runtime.
package kd.bos.form.spread;

import kd.bos.form.control.Control;

public class Spread extends Control {
}
