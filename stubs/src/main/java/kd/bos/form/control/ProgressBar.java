// Stand-in for the host platform (kd.bos): progress bar control of the in-memory form runtime.
package kd.bos.form.control;

public class ProgressBar extends Control {
}
