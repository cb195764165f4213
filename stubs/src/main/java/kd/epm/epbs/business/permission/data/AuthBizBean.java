// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data): business data a permission tab is about.
package kd.epm.epbs.business.permission.data;

import java.io.Serializable;

public class AuthBizBean implements Serializable {
    private final String entityNumber;

    public AuthBizBean(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
