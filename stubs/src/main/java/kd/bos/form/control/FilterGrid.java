// Stand-in for the host platform (kd.bos): filter grid control of the in-memory form runtime.
package kd.bos.form.control;

public class FilterGrid extends Control {
}
