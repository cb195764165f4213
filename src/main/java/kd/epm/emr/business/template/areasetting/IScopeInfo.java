/*
 * Holds what one header cell means: a dimension entry or a list of field conditions, a float flag
 * with its offset, and metric objects.
 */
package kd.epm.emr.business.template.areasetting;

import java.io.Serializable;
import java.util.List;

import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.headerarea.IHeaderObject;

/** What one header cell stands for: the members of a dimension or the conditions of a field, fixed or floating. */
public interface IScopeInfo extends Serializable {
    String getNumber();
    void setNumber(String number);
    boolean isFloat();
    void setFloat(boolean isFloat);
    /**
     * ExpressionTransHelper counts this offset back from the end of the float start position list,
     * and FieldScopeDTOValidator rejects a negative value.
     */
    int getFloat_offset();
    void setFloat_offset(int offset);
    IRowColDimensionEntry getRowColDimensionEntry();
    void setRowColDimensionEntry(IRowColDimensionEntry entry);
    List<FieldScope> getFieldScopes();
    /** The first field condition, or null. */
    FieldScope getFieldScope();
    void addFieldScope(FieldScope fieldScope);
    List<IHeaderObject> getMetricInfos();
}
