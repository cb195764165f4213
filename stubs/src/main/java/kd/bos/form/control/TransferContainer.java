// Stand-in for the host platform (kd.bos): transfer (two-list) control of the in-memory form runtime.
package kd.bos.form.control;

public class TransferContainer extends Control {
}
