// Stand-in for the host platform (kd.bos): node of a transfer container.
package kd.bos.form.transfer;

public class TransferNode implements java.io.Serializable {
}
