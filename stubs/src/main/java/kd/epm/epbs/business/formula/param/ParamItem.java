// Stand-in for the maker's base-service module (kd.epm.epbs.business.formula.param): one parameter of a parsed formula.
package kd.epm.epbs.business.formula.param;

import java.io.Serializable;

public class ParamItem implements Serializable {
    private final String text;

    public ParamItem(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
