// Stand-in for the host platform (kd.bos): combo field editor of the in-memory form runtime: keeps its items and sends them to the client.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        List<String> values = new ArrayList<>();
        for (ComboItem i : comboItems) {
            values.add(i.getValue());
        }
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "setComboItems", values);
    }
}
