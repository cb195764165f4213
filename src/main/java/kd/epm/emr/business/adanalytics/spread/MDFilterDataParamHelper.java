package kd.epm.emr.business.adanalytics.spread;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.MDFilterDataParam;
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spreadv2.TableMemberHelper;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.epbs.common.model.bean.MemberBean;

/** The rows and columns of a multi-dimension analysis (first sheet version), as dimension members. */
public class MDFilterDataParamHelper {

    public static MDFilterDataParam firstFilterRCMember(MemberAnalysisService service, AnalysisDataResult rowResult) {
        TableRunningParam p = service.getRunning();
        boolean onlyValid = !service.getParam().getHeadAreaDto().isFilterNodataMember();
        MDFilterDataParam param = new MDFilterDataParam();
        param.getRowSingleMembers().addAll(toBeans(TableMemberHelper.combine(p, p.getRowDims(), onlyValid)));
        param.getColSingleMembers().addAll(toBeans(TableMemberHelper.combine(p, p.getColDims(), onlyValid)));
        param.setRowResult(rowResult);
        return param;
    }

    /** The rows (isRow) or columns an expansion adds: the cross product of the members per header dimension. */
    public static MDFilterDataParam expandRCMember(SpreadInput spreadInput, int r, int c, boolean isRow, List<MemberBean>[] members) {
        MemberAnalysisService service = spreadInput.getService();
        TableRunningParam p = service.getRunning();
        List<String> dims = service.getRowOrColDims(isRow);
        @SuppressWarnings("unchecked")
        List<CellMember>[] cells = new List[members.length];
        for (int i = 0; i < members.length; i++) {
            cells[i] = new ArrayList<>();
            for (MemberBean mb : members[i]) {
                cells[i].add(TableMemberHelper.createMember(p, i < dims.size() ? dims.get(i) : getDimNumFromMemberBean(mb), mb.getNumber(), mb.getNameString()));
            }
        }
        MDFilterDataParam param = new MDFilterDataParam();
        param.getRowOrColMembers(isRow).addAll(toBeans(RDFilterDataParamHelper.cross(p, cells, !service.getParam().getHeadAreaDto().isFilterNodataMember())));
        param.setRowResult(MDQADataQueryHelper.queryData(service));
        return param;
    }

    private static List<List<MemberBean>> toBeans(List<List<CellMember>> rows) {
        List<List<MemberBean>> list = new ArrayList<>();
        for (List<CellMember> row : rows) {
            List<MemberBean> beans = new ArrayList<>();
            for (CellMember m : row) {
                if (m.getMemberBean() != null) {
                    beans.add(m.getMemberBean());
                }
            }
            list.add(beans);
        }
        return list;
    }

    /** The business-model field number of a member's dimension (the field the data rows keep it in). */
    public static String getDimNumFromMemberBean(MemberBean mb) {
        DynamicObject field = QueryServiceHelper.queryOne("emr_relationmodelentity", "number", new QFilter[] {new QFilter("dimension", "=", mb.getDimensionId())});
        return field == null ? null : field.getString("number");
    }
}
