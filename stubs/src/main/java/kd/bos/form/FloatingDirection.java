// Stand-in for the host platform (kd.bos): form API of the in-memory form runtime.
package kd.bos.form;

public enum FloatingDirection {
    TopRight, TopLeft, BottomRight, BottomLeft
}
