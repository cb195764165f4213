/*
 * Working data for filling a relation-model layout. The row and column member lists are filled in
 * place, one inner list per output row or column, and the data result is attached by a setter.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.analysis.dto.AnalysisDataResult;

/** The rows and columns (field members) a relation-model layout puts out, with the data rows they were taken from. */
public class RDFilterDataParam {
    private final List<List<CellMember>> rowSingleMembers = new ArrayList<>();
    private final List<List<CellMember>> colSingleMembers = new ArrayList<>();
    private AnalysisDataResult rowResult;

    public List<List<CellMember>> getRowSingleMembers() { return rowSingleMembers; }
    public List<List<CellMember>> getColSingleMembers() { return colSingleMembers; }
    /**
     * True gives the row list and false the column list, both live, so additions go straight into
     * this object.
     */
    public List<List<CellMember>> getRowOrColMembers(boolean isRow) { return isRow ? rowSingleMembers : colSingleMembers; }
    public AnalysisDataResult getRowResult() { return rowResult; }
    public void setRowResult(AnalysisDataResult rowResult) { this.rowResult = rowResult; }
}
