// Stand-in for the host platform (kd.bos): code editor control of the in-memory form runtime.
package kd.bos.form.control;

public class CodeEdit extends Control {
}
