// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): a label of a dynamic page.
package kd.epm.epbs.business.page.model;

public class LabelElement extends Element {
    public LabelElement(String sign, String text) {
        super(text, sign);
    }
}
