// Stand-in for the host platform (kd.bos): vector (icon) control of the in-memory form runtime.
package kd.bos.form.control;

public class Vector extends Control {
}
