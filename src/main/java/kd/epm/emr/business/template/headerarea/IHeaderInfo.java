/*
 * Lets the rest of the template code read a header's identity, type and reference dimension or
 * field, and read or replace its list of header objects, which is indexed by position.
 */
package kd.epm.emr.business.template.headerarea;

import java.io.Serializable;
import java.util.List;

/** One row or column header of a data area: a dimension, a relation field, a property or the metric, with its members. */
public interface IHeaderInfo extends Serializable {
    Long getId();
    String getNumber();
    String getName();
    void setName(String name);
    /** Dimension, RelField, Property or Metric. */
    String getType();
    String getRefDimension();
    String getRefField();
    /** The dimension the header shows members of: its own number, or the one a field or property refers to. */
    String getDimNumber();
    boolean isDimension();
    boolean isProperty();
    boolean isMetricField();
    /**
     * DimPropertyHelper writes into this list by index and pads it with nulls first.
     */
    List<IHeaderObject> getHeaderObjects();
    void setHeaderObjects(List<IHeaderObject> headerObjects);
}
