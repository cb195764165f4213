/*
 * Serializable pair of an F7 control item and the page Element it belongs to, both stored as given
 * without checks. The item side carries the display info and F7 sign from ModelExtendControlItem,
 * plus the class name, field id and style from ModelExtendControlF7Item.
 */
package kd.epm.emr.business.analysis.f7.dto;

import java.io.Serializable;
import kd.epm.epbs.business.page.model.Element;

public class ModelExtendControlF7Dto implements Serializable {
    private static final long serialVersionUID = 1L;
    private ModelExtendControlF7Item modelExtendControlF7Item;
    private Element element;

    public ModelExtendControlF7Dto() {
    }

    /**
     * Either argument may be null, and nothing here checks that the element matches the item.
     */
    public ModelExtendControlF7Dto(ModelExtendControlF7Item modelExtendControlF7Item, Element element) {
        this.modelExtendControlF7Item = modelExtendControlF7Item;
        this.element = element;
    }

    public ModelExtendControlF7Item getModelExtendControlF7Item() {
        return modelExtendControlF7Item;
    }

    public void setModelExtendControlF7Item(ModelExtendControlF7Item modelExtendControlF7Item) {
        this.modelExtendControlF7Item = modelExtendControlF7Item;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }
}
