// Stand-in for the host platform (kd.bos): tree view control of the in-memory form runtime.
package kd.bos.form.control;

public class TreeView extends Control {
}
