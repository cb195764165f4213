// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): a basedata (F7) field of a dynamic page.
package kd.epm.epbs.business.page.model;

public class BaseEditElement extends Element {
    private final String entity;
    private String number;
    private String displayProp;

    public BaseEditElement(String name, String sign, String entity) {
        super(name, sign);
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The value is a row of the field's entity. */
    @Override
    protected kd.bos.dataentity.metadata.dynamicobject.DynamicProperty newProperty() {
        return new kd.bos.entity.property.BasedataProp(getSign(), entity);
    }

    /** A basedata field shows as a basedata edit (its F7 can be listened to). */
    @Override
    public kd.bos.form.control.Control getControl(kd.bos.form.IFormView view) {
        kd.bos.form.field.BasedataEdit edit = new kd.bos.form.field.BasedataEdit();
        edit.setKey(getSign());
        edit.setView(view);
        return edit;
    }
}
