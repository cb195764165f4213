package kd.epm.emr.business.adanalytics.spread;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.RDFilterDataParam;
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spreadv2.TableMemberHelper;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;

/** The rows and columns of a relation-model analysis (first sheet version). */
public class RDFilterDataParamHelper {

    /** The first layout: every row and column combination (only those with data unless members without data are kept). */
    public static RDFilterDataParam firstFilterRCMember(MemberAnalysisService service, AnalysisDataResult rowResult) {
        TableRunningParam p = service.getRunning();
        boolean onlyValid = !service.getParam().getHeadAreaDto().isFilterNodataMember();
        RDFilterDataParam param = new RDFilterDataParam();
        param.getRowSingleMembers().addAll(TableMemberHelper.combine(p, p.getRowDims(), onlyValid));
        param.getColSingleMembers().addAll(TableMemberHelper.combine(p, p.getColDims(), onlyValid));
        param.setRowResult(rowResult);
        return param;
    }

    /** The rows (isRow) or columns an expansion adds: the cross product of the members per header field. */
    public static RDFilterDataParam expandRCMember(SpreadInput spreadInput, int r, int c, boolean isRow, List<CellMember>[] members) {
        MemberAnalysisService service = spreadInput.getService();
        RDFilterDataParam param = new RDFilterDataParam();
        param.getRowOrColMembers(isRow).addAll(cross(service.getRunning(), members, !service.getParam().getHeadAreaDto().isFilterNodataMember()));
        param.setRowResult(MDQADataQueryHelper.queryData(service));
        return param;
    }

    static List<List<CellMember>> cross(TableRunningParam p, List<CellMember>[] members, boolean onlyValid) {
        List<List<CellMember>> rows = new ArrayList<>();
        rows.add(new ArrayList<>());
        for (List<CellMember> dim : members) {
            List<List<CellMember>> next = new ArrayList<>();
            for (List<CellMember> row : rows) {
                for (CellMember m : dim) {
                    List<CellMember> n = new ArrayList<>(row);
                    n.add(m);
                    next.add(n);
                }
            }
            rows = next;
        }
        if (onlyValid) {
            rows.removeIf(row -> !TableMemberHelper.hasData(p, row));
        }
        return rows;
    }
}
