// Stand-in for the host platform (kd.bos): transfer (two-list) control of the in-memory form runtime.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.transfer.TransferNode;

public class TransferContainer extends Control {
    private List<TransferNode> nodes = new ArrayList<>();
    private List<Object> selected = new ArrayList<>();

    /** All nodes on the left and the ids on the right (selected). */
    public void setTransferListData(List<TransferNode> nodes, List<Object> selectedIds) {
        this.nodes = nodes == null ? new ArrayList<>() : new ArrayList<>(nodes);
        this.selected = selectedIds == null ? new ArrayList<>() : new ArrayList<>(selectedIds);
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "setTransferListData", this.nodes.size(), this.selected);
    }

    /** The items a person moved to the right, each as a map holding its "id". */
    public List<Object> getSelectedData() {
        List<Object> items = new ArrayList<>();
        for (Object id : selected) {
            items.add(java.util.Collections.singletonMap("id", id));
        }
        return items;
    }

    /** A person moves the nodes with these ids to the right (in this order), and the others back. */
    public void fireSelect(List<Object> ids) {
        selected = new ArrayList<>();
        for (Object id : ids) {
            for (TransferNode n : nodes) {
                if (n.getId().equals(String.valueOf(id))) {
                    selected.add(n.getId());
                }
            }
        }
        record("selected", selected);
    }
}
