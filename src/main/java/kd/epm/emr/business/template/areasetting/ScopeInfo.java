/*
 * A plain mutable implementation of a header cell's meaning, which ExpressionTransHelper creates
 * when it parses cell text and reads when it prints it.
 */
package kd.epm.emr.business.template.areasetting;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.headerarea.IHeaderObject;

/** What one header cell stands for. */
public class ScopeInfo implements IScopeInfo {
    private static final long serialVersionUID = 1L;
    private String number;
    private boolean isFloat;
    /**
     * floatOffset starts at 0 and number at null; ExpressionTransHelper.setDTOValues fills a
     * missing number from the DTO's field number.
     */
    private int floatOffset;
    private IRowColDimensionEntry rowColDimensionEntry;
    /**
     * Both lists are created once and never replaced, and the getters return them live, so callers
     * change a scope's conditions and metrics through them.
     */
    private final List<FieldScope> fieldScopes = new ArrayList<>();
    private final List<IHeaderObject> metricInfos = new ArrayList<>();

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public boolean isFloat() { return isFloat; }
    public void setFloat(boolean isFloat) { this.isFloat = isFloat; }
    public int getFloat_offset() { return floatOffset; }
    public void setFloat_offset(int offset) { this.floatOffset = offset; }
    public IRowColDimensionEntry getRowColDimensionEntry() { return rowColDimensionEntry; }
    public void setRowColDimensionEntry(IRowColDimensionEntry entry) { this.rowColDimensionEntry = entry; }
    public List<FieldScope> getFieldScopes() { return fieldScopes; }
    /**
     * An empty list gives null, which ExpressionTransHelper prints as empty text and the validator
     * treats as no condition; only the first condition is ever printed.
     */
    public FieldScope getFieldScope() { return fieldScopes.isEmpty() ? null : fieldScopes.get(0); }
    public void addFieldScope(FieldScope fieldScope) { fieldScopes.add(fieldScope); }
    public List<IHeaderObject> getMetricInfos() { return metricInfos; }
}
