// Stand-in for the host platform (kd.bos): split panel direction.
package kd.bos.form.control;

public enum SplitDirection {
}
