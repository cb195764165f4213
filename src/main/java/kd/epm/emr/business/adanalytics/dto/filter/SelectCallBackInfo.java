/*
 * Serializable callback payload that carries an id, a row index and a field name from a selection
 * back to the row that asked for it.
 */
package kd.epm.emr.business.adanalytics.dto.filter;

import java.io.Serializable;

public class SelectCallBackInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    /**
     * A primitive that defaults to 0 under the no-arg constructor, so an unset index cannot be
     * told apart from row 0.
     */
    private int rowIndex;
    private String fcFieldName;

    public SelectCallBackInfo() {
    }

    public SelectCallBackInfo(Long id, int rowIndex, String fcFieldName) {
        this.id = id;
        this.rowIndex = rowIndex;
        this.fcFieldName = fcFieldName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getFcFieldName() {
        return fcFieldName;
    }

    public void setFcFieldName(String fcFieldName) {
        this.fcFieldName = fcFieldName;
    }
}
