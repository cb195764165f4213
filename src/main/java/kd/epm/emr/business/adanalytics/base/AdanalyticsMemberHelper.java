/*
 * Turns F7 selections into EmrDefaultDimMember values, filling each one from the member cache of
 * its model and dimension. It also renders member lists as display text that includes their range.
 */
package kd.epm.emr.business.adanalytics.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;

/** Members chosen in the analysis pages: from F7 selections, and as display text. */
public class AdanalyticsMemberHelper {

    /** The selected members as dimension members with their range, view and parent taken from the member cache. */
    public static List<EmrDefaultDimMember> convertToMembeList(long modelId, Long dimId, List<SelectedMember> selected) {
        // A null selection yields an empty list without loading the cache.
        List<EmrDefaultDimMember> result = new ArrayList<>(selected == null ? 1 : selected.size());
        if (selected == null) {
            return result;
        }
        EpbsMemberCache cache = EpbsMemberCacheHelper.get(modelId, dimId);
        for (SelectedMember s : selected) {
            MemberBean bean = cache.getMember(s.getId());
            // A member missing from the cache keeps the selection's id, name, number and scope. A
            // cached member takes its id, name, number, view id, view number and parent number
            // from the cache, with null for an absent view or parent. The scope always comes from
            // the selection.
            if (bean == null) {
                result.add(new EmrDefaultDimMember(s.getId(), s.getName(), s.getNumber(), s.getScope()));
            } else {
                result.add(new EmrDefaultDimMember(bean.getId(), bean.getNameString(), bean.getNumber(), s.getScope(), bean.getViewId(),
                        bean.getViewBean() == null ? null : bean.getViewBean().getNumber(), bean.getParent() == null ? null : bean.getParent().getNumber()));
            }
        }
        return result;
    }

    /** Names joined by ",": a member with a range other than ONLY reads "name的range name". */
    public static String getDefaultMembersString(List<EmrDefaultDimMember> members) {
        if (members == null || members.isEmpty()) {
            return "";
        }
        List<String> texts = new ArrayList<>(members.size());
        for (EmrDefaultDimMember member : members) {
            // A scope that RangeEnum does not recognise shows the bare name, like ONLY. For
            // example, [A with ONLY, B with range R] gives "A,B的" followed by R's name.
            RangeEnum range = RangeEnum.getRangeByVal(member.getScope());
            if (range != null && range != RangeEnum.ONLY) {
                texts.add(String.format(ResManager.loadKDString("%1$s的%2$s", "AdanalyticsHelper_4", "epm-emr-business"), member.getName(), range.getName()));
            } else {
                texts.add(member.getName());
            }
        }
        return String.join(",", texts);
    }
}
