// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data): business data a permission tab is about.
package kd.epm.epbs.business.permission.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthBizBean implements Serializable {
    private final String entityNumber;
    private final Map<Long, String> datas = new LinkedHashMap<>();

    public AuthBizBean(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** Row id -> name of the business rows of the tab. */
    public Map<Long, String> getDatas() {
        return datas;
    }
}
