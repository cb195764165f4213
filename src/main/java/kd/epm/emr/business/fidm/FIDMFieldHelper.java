/*
 * Turns dimension members into MemberDisplayInfo objects in two ways. It can look one member up in
 * the member cache of a model and dimension, or copy a list of chosen default members. A looked-up
 * member always gets the RangeEnum.ONLY index as its range, while a copied member keeps its own
 * scope as the range.
 */
package kd.epm.emr.business.fidm;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.LongUtil;

/** Display forms of the members a model field (dimension) holds. */
public class FIDMFieldHelper {

    /** The member of the dimension as display info (range ONLY); null when it is not found. */
    public static MemberDisplayInfo getMemberById(Long modelId, Long dimensionId, Long memberId) {
        // Any id that LongUtil.isvalidLong rejects returns null before the cache is touched.
        if (!LongUtil.isvalidLong(modelId) || !LongUtil.isvalidLong(dimensionId) || !LongUtil.isvalidLong(memberId)) {
            return null;
        }
        // The cache is fetched per model and dimension. A member id the cache does not hold gives
        // null below rather than an error.
        MemberBean member = EpbsMemberCacheHelper.get(modelId, dimensionId).getMember(memberId);
        if (member == null) {
            return null;
        }
        MemberDisplayInfo info = new MemberDisplayInfo();
        info.setId(member.getId());
        info.setNumber(member.getNumber());
        info.setName(member.getNameString());
        info.setViewId(member.getViewId());
        info.setRange(RangeEnum.ONLY.getIndex());
        return info;
    }

    /** The chosen members of a field as display info, in the same order. */
    public static List<MemberDisplayInfo> getMemberDisplayInfosByDimMember(Long fieldId, List<EmrDefaultDimMember> members) {
        // A null list gives an empty, modifiable list rather than null. Otherwise the list is
        // sized to the input.
        List<MemberDisplayInfo> result = new ArrayList<>(members == null ? 1 : members.size());
        if (members == null) {
            return result;
        }
        for (EmrDefaultDimMember member : members) {
            MemberDisplayInfo info = new MemberDisplayInfo();
            info.setId(member.getId());
            info.setNumber(member.getNumber());
            info.setName(member.getName());
            info.setViewId(member.getViewId());
            // The scope is copied unchanged as the range, whereas getMemberById always sets the
            // ONLY index.
            info.setRange(member.getScope());
            result.add(info);
        }
        return result;
    }
}
