// Stand-in for the host platform (kd.bos): html control of the in-memory form runtime.
package kd.bos.form.control;

public class Html extends Control {
}
