// Stand-in for the host platform (kd.bos): toolbar control of the in-memory form runtime.
package kd.bos.form.control;

public class Toolbar extends Control {
}
