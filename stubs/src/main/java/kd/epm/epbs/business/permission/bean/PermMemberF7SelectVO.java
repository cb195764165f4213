// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.bean): a row picked in a permission F7.
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;

public class PermMemberF7SelectVO implements Serializable {
    private final long dataId;
    private final String number;
    private final String name;
    private final String entityNumber;

    public PermMemberF7SelectVO(long dataId, String number, String name, String entityNumber) {
        this.dataId = dataId;
        this.number = number;
        this.name = name;
        this.entityNumber = entityNumber;
    }

    public long getDataId() {
        return dataId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
