// Stand-in for the host platform (kd.bos): bill form API of the in-memory form runtime.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
