// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): a long integer field of a dynamic page.
package kd.epm.epbs.business.page.model;

public class LongEditElement extends Element {
    private boolean noDisplayScaleZero;
    private boolean showZero;
    private int summary;

    public LongEditElement() {
    }

    public LongEditElement(String name, String sign) {
        super(name, sign);
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }

    /** The property holding the field's value: a long (0 when empty), as a long field of the host. */
    @Override
    protected kd.bos.dataentity.metadata.dynamicobject.DynamicProperty newProperty() {
        kd.bos.entity.property.LongProp prop = new kd.bos.entity.property.LongProp(getSign());
        prop.setDefaultValue(0L);
        return prop;
    }
}
