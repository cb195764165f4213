// Stand-in for the host platform (kd.bos): grid control of the in-memory form runtime.
package kd.bos.form.control;

public class AbstractGrid extends Control {
}
