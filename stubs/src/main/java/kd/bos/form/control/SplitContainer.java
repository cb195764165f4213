// Stand-in for the host platform (kd.bos): split container control of the in-memory form runtime.
package kd.bos.form.control;

public class SplitContainer extends Control {
}
