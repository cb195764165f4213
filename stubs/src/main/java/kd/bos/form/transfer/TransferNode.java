// Stand-in for the host platform (kd.bos): a node of a transfer (two-list) control.
package kd.bos.form.transfer;

import java.util.ArrayList;
import java.util.List;

public class TransferNode implements java.io.Serializable {
    private String id;
    private String text;
    private boolean disabled;
    private List<TransferNode> children = new ArrayList<>();

    public TransferNode(String id, String text, boolean disabled) {
        this.id = id;
        this.text = text;
        this.disabled = disabled;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public List<TransferNode> getChildren() {
        return children;
    }
}
