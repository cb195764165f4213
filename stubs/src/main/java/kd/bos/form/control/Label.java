// Stand-in for the host platform (kd.bos): label control of the in-memory form runtime.
package kd.bos.form.control;

public class Label extends Control {
}
