/*
 * Describes one column of a PivotModel by three values: field, name and value. Both constructors
 * are given; the full one sets all three at once.
 */
package kd.epm.emr.business.analysis.pivot.dto;

import java.io.Serializable;

public class ColsField implements Serializable {
    private static final long serialVersionUID = 1L;
    private String field;
    private String name;
    /**
     * A boxed Boolean, so a column built with the no-argument constructor carries null rather than
     * false.
     */
    private Boolean value;

    public ColsField() {
    }

    public ColsField(String field, String name, Boolean value) {
        this.field = field;
        this.name = name;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getValue() {
        return value;
    }

    public void setValue(Boolean value) {
        this.value = value;
    }
}
