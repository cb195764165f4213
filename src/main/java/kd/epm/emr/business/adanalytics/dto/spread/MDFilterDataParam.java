/*
 * Working data for filling a multi-dimension layout. The row and column member lists are filled in
 * place through their getters, one inner list per output row or column. The data result and an
 * optional block to update are attached by setters.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.epbs.common.model.bean.MemberBean;

/** The rows and columns (dimension members) a multi-dimension layout puts out, the data rows and the block to fill. */
public class MDFilterDataParam {
    /**
     * Final and exposed live, so callers add to these lists directly. Each inner list holds the
     * members that define one row or column.
     */
    private final List<List<MemberBean>> rowSingleMembers = new ArrayList<>();
    private final List<List<MemberBean>> colSingleMembers = new ArrayList<>();
    private AnalysisDataResult rowResult;
    private RangeWindow updateRange;

    public List<List<MemberBean>> getRowSingleMembers() { return rowSingleMembers; }
    public List<List<MemberBean>> getColSingleMembers() { return colSingleMembers; }
    /**
     * Lets the same code fill rows or columns: true gives the row list and false the column list.
     */
    public List<List<MemberBean>> getRowOrColMembers(boolean isRow) { return isRow ? rowSingleMembers : colSingleMembers; }
    public AnalysisDataResult getRowResult() { return rowResult; }
    public void setRowResult(AnalysisDataResult rowResult) { this.rowResult = rowResult; }
    /** The data block to fill, null for the whole sheet. */
    public RangeWindow getUpdateRange() { return updateRange; }
    public void setUpdateRange(RangeWindow updateRange) { this.updateRange = updateRange; }
}
