/*
 * Serializable holder of one query result: paging information, the selected field keys and the
 * rows, where each row maps a field key to its value. The lists start empty, so readers need not
 * check for null unless a setter was given one.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AnalysisDataResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private AnalysisPageInfo pageInfo;
    private List<String> selectFields = new ArrayList<>();
    /**
     * The export task treats an empty list as no data and writes no file.
     */
    private List<AnalysisDataResultRow> rows = new ArrayList<>();

    public AnalysisDataResult() {
    }

    public AnalysisPageInfo getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(AnalysisPageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public List<AnalysisDataResultRow> getRows() {
        return rows;
    }

    public void setRows(List<AnalysisDataResultRow> rows) {
        this.rows = rows;
    }
}
