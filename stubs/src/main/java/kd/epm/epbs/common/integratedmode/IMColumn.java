// Stand-in for the maker's base-service module (kd.epm.epbs.common): a column of a flow preview.
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;

public class IMColumn implements Serializable {

    private static final long serialVersionUID = 1L;
    private String number;
    private String name;
    private String dataType;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
