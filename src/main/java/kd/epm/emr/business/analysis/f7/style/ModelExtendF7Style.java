/*
 * Groups an item's margin and its property settings into one serializable style. Both parts are
 * null until set, so callers of getMargin or getF7Property must allow for null.
 */
package kd.epm.emr.business.analysis.f7.style;

import java.io.Serializable;

public class ModelExtendF7Style implements Serializable {
    private static final long serialVersionUID = 1L;
    private ModelExtendF7Margin margin;
    private ModelExtendF7Property f7Property;

    public ModelExtendF7Style() {
    }

    public ModelExtendF7Margin getMargin() {
        return margin;
    }

    public void setMargin(ModelExtendF7Margin margin) {
        this.margin = margin;
    }

    public ModelExtendF7Property getF7Property() {
        return f7Property;
    }

    public void setF7Property(ModelExtendF7Property f7Property) {
        this.f7Property = f7Property;
    }
}
