// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): a field of a given edit type (text, number, drop-down, basedata).
package kd.epm.epbs.business.page.model;

import kd.bos.entity.ValueMapItem;

public class CommomElememt extends Element {
    private final String type;
    private final String entity;
    private transient ValueMapItem[] comboItems;
    private boolean quickAdd = true;

    public CommomElememt(String type, String name, String sign, String entity) {
        super(name, sign);
        this.type = type;
        this.entity = entity;
    }

    public String getType() {
        return type;
    }

    public String getEntity() {
        return entity;
    }

    public void setComboItems(ValueMapItem[] comboItems) {
        this.comboItems = comboItems;
    }

    public void setQuickAdd(boolean quickAdd) {
        this.quickAdd = quickAdd;
    }
}
