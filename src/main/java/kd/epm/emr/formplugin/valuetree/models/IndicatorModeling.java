/*
 * Plain serializable bean holding an indicator's id, name and number as Strings, each null until
 * it is set.
 */
package kd.epm.emr.formplugin.valuetree.models;

import java.io.Serializable;

/** An indicator chosen for a value tree. */
public class IndicatorModeling implements Serializable {
    /**
     * Fixed, so the serialized form stays readable while the fields remain compatible.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String number;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
