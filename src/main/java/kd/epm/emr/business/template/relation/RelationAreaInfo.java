/*
 * Holds the layout of one relation area as a serializable bean: the relation model given at
 * construction, ordered row, column and metric field lists, two flags, and two maps of field
 * scopes and page dimension entries. Setters copy the incoming lists, so the caller's list is not
 * shared afterwards. Getters hand out the live lists and maps, so edits made through them change
 * this object. getRowColFields joins the lists into a fresh list for callers that need every field
 * at once.
 */
package kd.epm.emr.business.template.relation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;

/** The layout of a relation (list) area: its relation model, row and column fields, metrics and field conditions. */
public class RelationAreaInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String relationModel;
    private List<String> rows = new ArrayList<>();
    private List<String> cols = new ArrayList<>();
    private List<String> metrics = new ArrayList<>();
    private boolean metricInRow;
    private boolean storeByMDD;
    private final Map<String, IScopeInfo> fieldScopes = new HashMap<>();
    private final Map<String, IPageDimensionEntry> pageDimensionEntries = new HashMap<>();

    public RelationAreaInfo(String relationModel) {
        this.relationModel = relationModel;
    }

    public String getRelationModel() { return relationModel; }
    public List<String> getRows() { return rows; }
    public List<String> getRows(boolean create) { return rows; }
    /**
     * A null list becomes an empty one, so the row list is never null.
     */
    public void setRows(List<String> rows) { this.rows = rows == null ? new ArrayList<>() : new ArrayList<>(rows); }
    public List<String> getCols() { return cols; }
    public List<String> getCols(boolean create) { return cols; }
    public void setCols(List<String> cols) { this.cols = cols == null ? new ArrayList<>() : new ArrayList<>(cols); }
    public List<String> getMetrics() { return metrics; }
    /**
     * Each element is stored as its String.valueOf text, so [1001L, "amt"] becomes ["1001",
     * "amt"]; a null argument leaves the metrics empty.
     */
    public void setMetrics(List<?> metrics) {
        this.metrics = new ArrayList<>();
        if (metrics != null) {
            metrics.forEach(m -> this.metrics.add(String.valueOf(m)));
        }
    }
    /** Whether the relation model keeps its data in the multidimensional store. */
    public boolean isStoreByMDD() { return storeByMDD; }
    public void setStoreByMDD(boolean storeByMDD) { this.storeByMDD = storeByMDD; }
    public boolean isMetricInRow() { return metricInRow; }
    public void setMetricInRow(boolean metricInRow) { this.metricInRow = metricInRow; }
    public Map<String, IScopeInfo> getFieldScopes() { return fieldScopes; }
    /**
     * Returns null when no entry was put under that field number.
     */
    public IPageDimensionEntry getPageDimensionEntry(String fieldNum) { return pageDimensionEntries.get(fieldNum); }
    public Map<String, IPageDimensionEntry> getPageDimensionEntries() { return pageDimensionEntries; }

    /** The row and column fields in order. */
    public List<String> getRowColFields() {
        return getRowColFields(false);
    }

    /**
     * Builds a new list on each call, in the order rows, columns, then metrics when asked. With
     * rows [a], cols [b] and metrics [m] it gives [a, b], or [a, b, m] with metrics. A field found
     * in two lists appears twice.
     */
    public List<String> getRowColFields(boolean withMetrics) {
        List<String> all = new ArrayList<>(rows);
        all.addAll(cols);
        if (withMetrics) {
            all.addAll(metrics);
        }
        return all;
    }
}
