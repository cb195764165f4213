// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): an icon of a dynamic page.
package kd.epm.epbs.business.page.model;

import java.util.Map;

import kd.bos.metadata.form.control.VectorAp;

public class VectorElement extends Element {
    private final String fontClass;

    public VectorElement(String sign, String fontClass) {
        super("", sign);
        this.fontClass = fontClass;
    }

    @Override
    public void addToFront() {
        VectorAp ap = new VectorAp();
        setDefaultStyle(ap);
        if (getArea() != null) {
            getArea().getContainerap().getItems().add(ap);
        }
    }

    @Override
    Map<String, Object> describe() {
        Map<String, Object> d = super.describe();
        d.put("fontClass", fontClass);
        return d;
    }
}
