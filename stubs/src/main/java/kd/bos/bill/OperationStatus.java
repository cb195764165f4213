// Stand-in for the host platform (kd.bos): bill form API of the in-memory form runtime.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    /** The status as the client knows it: 0 add new, 1 edit, 2 view. */
    public int getValue() {
        return ordinal();
    }
}
