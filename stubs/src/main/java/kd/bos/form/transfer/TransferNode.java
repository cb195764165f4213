// Stand-in for the host platform (kd.bos): a node of a transfer (two-list) control.
package kd.bos.form.transfer;

public class TransferNode implements java.io.Serializable {
    private final String id;
    private final String text;
    private final boolean disabled;

    public TransferNode(String id, String text, boolean disabled) {
        this.id = id;
        this.text = text;
        this.disabled = disabled;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
