/*
 * An immutable, serializable value holding a dimension's id, number and name, set once through the
 * constructor.
 */
package kd.epm.emr.common.adjust.model.entity;

import java.io.Serializable;

/** A dimension that can be the main (subject) dimension of adjustments of a business model. */
public class SubjectDimensionBean implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The fields are final with no setters; the constructor does not check them, so any of them
     * may be null.
     */
    private final Long dimensionId;
    private final String number;
    private final String name;

    public SubjectDimensionBean(Long dimensionId, String number, String name) {
        this.dimensionId = dimensionId;
        this.number = number;
        this.name = name;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
