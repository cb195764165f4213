/*
 * A serializable header of a data area, built through chained constructors that first set the
 * type, number and reference dimension, then the id, name and reference field. Only the name and
 * the header object list can change afterwards. The type checks compare the exact texts Dimension,
 * Property and Metric, so a type in any other case matches none of them.
 */
package kd.epm.emr.business.template.headerarea;

import java.util.List;

import kd.epm.epbs.common.util.SPArrayList;

/** A row or column header of a data area. */
public class HeaderInfo implements IHeaderInfo {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    private String type;
    private String refDimension;
    private String refField;
    /** The header's objects by position in the area (read and written by position, padded with nulls). */
    private List<IHeaderObject> headerObjects = new SPArrayList<>();

    public HeaderInfo(String type, String number) {
        this(type, number, null);
    }

    public HeaderInfo(String type, String number, String refDimension) {
        this.type = type;
        this.number = number;
        this.refDimension = refDimension;
    }

    public HeaderInfo(Long id, String number, String name, String type, String refDimension) {
        this(type, number, refDimension);
        this.id = id;
        this.name = name;
    }

    public HeaderInfo(Long id, String number, String name, String type, String refDimension, String refField) {
        this(id, number, name, type, refDimension);
        this.refField = refField;
    }

    public Long getId() { return id; }
    public String getNumber() { return number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public String getRefDimension() { return refDimension; }
    public String getRefField() { return refField; }

    /**
     * For a header of type Dimension this is its own number. For any other type it is
     * refDimension, which is null when a constructor without one was used.
     */
    public String getDimNumber() {
        return isDimension() ? number : refDimension;
    }

    public boolean isDimension() { return "Dimension".equals(type); }
    public boolean isProperty() { return "Property".equals(type); }
    public boolean isMetricField() { return "Metric".equals(type); }
    public List<IHeaderObject> getHeaderObjects() { return headerObjects; }
    /**
     * Replaces the list itself, so the list passed in may have any size; DimPropertyHelper pads it
     * with nulls before it writes by position.
     */
    public void setHeaderObjects(List<IHeaderObject> headerObjects) { this.headerObjects = headerObjects; }
}
