/*
 * Carries what the pivot control draws: an id, the column list, the data rows as untyped maps, and
 * the saved layout text in styleData. PivotStyleHelper serializes the whole object into its
 * messages.
 */
package kd.epm.emr.business.analysis.pivot.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PivotModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private List<ColsField> colsFields = new ArrayList<>();
    private List<Map> data = new ArrayList<>();
    private String styleData;

    public PivotModel() {
    }

    /**
     * Leaves id and styleData null and keeps the given lists themselves. setId and
     * PivotStyleHelper.setStyleData fill in the rest.
     */
    public PivotModel(List<ColsField> colsFields, List<Map> data) {
        this.colsFields = colsFields;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<ColsField> getColsFields() {
        return colsFields;
    }

    public void setColsFields(List<ColsField> colsFields) {
        this.colsFields = colsFields;
    }

    public List<Map> getData() {
        return data;
    }

    public void setData(List<Map> data) {
        this.data = data;
    }

    public String getStyleData() {
        return styleData;
    }

    public void setStyleData(String styleData) {
        this.styleData = styleData;
    }
}
