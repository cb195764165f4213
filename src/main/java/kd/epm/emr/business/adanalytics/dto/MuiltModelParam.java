/*
 * Multi-dimension layout: three ordered maps, for rows, columns and page, each from a dimension id
 * to its chosen members.
 */
package kd.epm.emr.business.adanalytics.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import kd.epm.emr.common.template.EmrDefaultDimMember;

public class MuiltModelParam implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * LinkedHashMap keeps insertion order, which createNewRightAreaDto relies on and
     * AdanalyticsMultiHelper's copy preserves. All three maps start empty and become null only if
     * a setter is given null.
     */
    private LinkedHashMap<Long, List<EmrDefaultDimMember>> rowMap = new LinkedHashMap<>();
    private LinkedHashMap<Long, List<EmrDefaultDimMember>> colMap = new LinkedHashMap<>();
    private LinkedHashMap<Long, List<EmrDefaultDimMember>> pageMap = new LinkedHashMap<>();

    public MuiltModelParam() {
    }

    public LinkedHashMap<Long, List<EmrDefaultDimMember>> getRowMap() {
        return rowMap;
    }

    public void setRowMap(LinkedHashMap<Long, List<EmrDefaultDimMember>> rowMap) {
        this.rowMap = rowMap;
    }

    public LinkedHashMap<Long, List<EmrDefaultDimMember>> getColMap() {
        return colMap;
    }

    public void setColMap(LinkedHashMap<Long, List<EmrDefaultDimMember>> colMap) {
        this.colMap = colMap;
    }

    public LinkedHashMap<Long, List<EmrDefaultDimMember>> getPageMap() {
        return pageMap;
    }

    public void setPageMap(LinkedHashMap<Long, List<EmrDefaultDimMember>> pageMap) {
        this.pageMap = pageMap;
    }
}
