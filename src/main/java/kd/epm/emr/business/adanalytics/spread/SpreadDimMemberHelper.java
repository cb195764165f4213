package kd.epm.emr.business.adanalytics.spread;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.epbs.common.model.bean.MemberBean;

/** Dimension members of header members. */
public class SpreadDimMemberHelper {

    /** The dimension members of each header field's members; members without one are left out. */
    @SuppressWarnings("unchecked")
    public static List<MemberBean>[] converToMemberBeans(List<CellMember>[] cellMembers) {
        List<MemberBean>[] result = new List[cellMembers.length];
        for (int i = 0; i < cellMembers.length; i++) {
            result[i] = new ArrayList<>();
            for (CellMember m : cellMembers[i]) {
                if (m.getMemberBean() != null) {
                    result[i].add(m.getMemberBean());
                }
            }
        }
        return result;
    }
}
