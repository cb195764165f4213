// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data): one column of a permission row (an entity, dimension number and name).
package kd.epm.epbs.business.permission.data;

import java.io.Serializable;

public class AuthSetDetailBean implements Serializable {
    private final String entityNumber;
    private final String dimNumber;
    private final String name;

    public AuthSetDetailBean(String entityNumber, String dimNumber, String name) {
        this.entityNumber = entityNumber;
        this.dimNumber = dimNumber;
        this.name = name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getName() {
        return name;
    }
}
