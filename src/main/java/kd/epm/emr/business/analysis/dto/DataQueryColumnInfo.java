/*
 * Serializable column description of number, name and type. The export task writes getName into
 * the header and uses getNumber to look up each row's value, so the number must match the row's
 * field key either exactly or in lowercase.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;

public class DataQueryColumnInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String number;
    private String name;
    /**
     * Kept as a plain string; the export task does not read it.
     */
    private String type;

    public DataQueryColumnInfo() {
    }

    public DataQueryColumnInfo(String number, String name, String type) {
        this.number = number;
        this.name = name;
        this.type = type;
    }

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
