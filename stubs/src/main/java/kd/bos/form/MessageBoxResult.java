// Stand-in for the host platform (kd.bos): form API of the in-memory form runtime.
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No;

    /** The numeric value of the result (None 0, OK 1, Cancel 2, Yes 6, No 7). */
    public int getValue() {
        return this == Yes ? 6 : this == No ? 7 : ordinal();
    }
}
