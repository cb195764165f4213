// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.formula): a registered report formula and its parameters.
package kd.epm.epbs.business.model.formula;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Formula implements Serializable {
    private final String number;
    private final String description;
    private final String guidepage;
    private final List<Map<String, Object>> param;

    public Formula(String number, String description, String guidepage, List<Map<String, Object>> param) {
        this.number = number;
        this.description = description;
        this.guidepage = guidepage;
        this.param = param;
    }

    public String getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    public String getGuidepage() {
        return guidepage;
    }

    public List<Map<String, Object>> getParam() {
        return param;
    }
}
