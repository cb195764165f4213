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

    /** A basedata field (type contains "basedatafield", with an entity) holds a row of its entity, as an F7 does. */
    @Override
    public void bindCtrlMapping(kd.bos.form.IFormView view) {
        kd.bos.entity.MainEntityType t = (kd.bos.entity.MainEntityType) view.getModel().getDataEntityType();
        if (type != null && type.contains("basedatafield") && entity != null && !entity.isEmpty() && !t.getProperties().containsKey(getSign())) {
            t.addProperty(new kd.bos.entity.property.BasedataProp(getSign(), entity));
            return;
        }
        super.bindCtrlMapping(view);
    }

    public void setQuickAdd(boolean quickAdd) {
        this.quickAdd = quickAdd;
    }
}
