// Stand-in for the host platform (kd.bos): the side of a split container a panel sits on.
package kd.bos.form.control;

public enum SplitDirection {
    up, down, left, right
}
