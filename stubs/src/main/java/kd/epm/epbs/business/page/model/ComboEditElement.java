// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): a drop-down field of a dynamic page.
package kd.epm.epbs.business.page.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class ComboEditElement extends Element {
    private transient List<ComboItem> items = new ArrayList<>();

    public ComboEditElement() {
    }

    public ComboEditElement(String sign, String name, List<ComboItem> items) {
        super(name, sign);
        this.items = items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    public List<ComboItem> getItems() {
        return items;
    }
}
