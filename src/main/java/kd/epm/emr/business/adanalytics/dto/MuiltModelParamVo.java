/*
 * Id-only form of a multi-dimension layout: the dimension ids of rows, columns and page as plain
 * lists, without members.
 */
package kd.epm.emr.business.adanalytics.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MuiltModelParamVo implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<Long> rowIds = new ArrayList<>();
    private List<Long> colIds = new ArrayList<>();
    private List<Long> pageIds = new ArrayList<>();

    public MuiltModelParamVo() {
    }

    /**
     * Stores the given lists themselves, not copies, so later changes to them show up here. Null
     * arguments replace the empty defaults.
     */
    public MuiltModelParamVo(List<Long> rowIds, List<Long> colIds, List<Long> pageIds) {
        this.rowIds = rowIds;
        this.colIds = colIds;
        this.pageIds = pageIds;
    }

    public List<Long> getRowIds() {
        return rowIds;
    }

    public void setRowIds(List<Long> rowIds) {
        this.rowIds = rowIds;
    }

    public List<Long> getColIds() {
        return colIds;
    }

    public void setColIds(List<Long> colIds) {
        this.colIds = colIds;
    }

    public List<Long> getPageIds() {
        return pageIds;
    }

    public void setPageIds(List<Long> pageIds) {
        this.pageIds = pageIds;
    }
}
