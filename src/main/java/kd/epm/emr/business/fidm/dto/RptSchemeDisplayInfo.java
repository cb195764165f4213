/*
 * Mutable holder of a report scheme's id, number and name, set through setters and read back
 * unchanged.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;

/** The report scheme a FIDM section shows: id, number and name. */
public class RptSchemeDisplayInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * id is a primitive long, so it reads 0 until set and can never be null, unlike the Long ids
     * of the other display holders.
     */
    private long id;
    private String number;
    private String name;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
