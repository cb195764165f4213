/*
 * Holds the picked members of one dimension of a business model as SelectedData entries (member
 * id, range, exclude flag) and answers whether a member falls inside them. Member details come
 * from the dimension's member cache on every call, so contains and toPlantString reflect the cache
 * at call time. The whole scope can be stored as text with toByteSerialized and read back with
 * deSerializedBytes.
 */
package kd.epm.emr.business.adjust.model.scope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** The members picked (with their ranges) in one dimension of a business model. */
public class DimensionVersionScope implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long modelId;
    private final Long bizModelId;
    private final Long dimId;
    private final List<SelectedData> selectRangeList = new ArrayList<>();

    public DimensionVersionScope(Long modelId, Long bizModelId, Long dimId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.dimId = dimId;
    }

    public Long getModelId() { return modelId; }
    public Long getBizModelId() { return bizModelId; }
    public Long getDimId() { return dimId; }

    public List<SelectedData> getSelectRangeList() {
        return selectRangeList;
    }

    public void addSelectData(SelectedData data) {
        selectRangeList.add(data);
    }

    /** Adds a member with its range (RangeEnum index); the callers pick applicable members only. */
    public void addDimeMemRange(Long memberId, int range, kd.epm.emr.common.adjust.enums.ApplyTypeEnum applyType) {
        // applyType is not used here. The new entry always takes this scope's dimension id,
        // whatever member is passed.
        selectRangeList.add(new SelectedData(dimId, memberId, range));
    }

    /** Adds the members picked in the F7 (those of this dimension). */
    public void addDimeMemRangeList(List<? extends kd.epm.epbs.formplugin.member.f7.SelectedMember> members) {
        if (members == null) {
            return;
        }
        for (kd.epm.epbs.formplugin.member.f7.SelectedMember m : members) {
            // A member with no dimension id counts as part of this dimension, and members of other
            // dimensions are skipped, so one F7 result list can be split across several scopes.
            if (m.getDimId() == null || m.getDimId().equals(dimId)) {
                selectRangeList.add(new SelectedData(dimId, m.getId(), m.getScope()));
            }
        }
    }

    private EpbsMemberCache members() {
        return EpbsMemberCacheHelper.get(modelId, dimId);
    }

    /** True when the member is one picked or within a picked range (and not excluded). */
    public boolean contains(Long memberId) {
        // An entry hits when its id is the member or its picked member's range holds the member. A
        // hit on an excluded entry returns false at once, and entry order does not change that,
        // since exclusion wins wherever it sits. Otherwise any included hit gives true. Example:
        // entries [A with range ALL, B excluded] with B under A give false for B and true for
        // another member under A.
        boolean in = false;
        for (SelectedData d : selectRangeList) {
            // When the picked id is not in the cache, only an exact id match counts as a hit.
            MemberBean picked = members().getMember(d.getId());
            boolean hit = d.getId().equals(memberId) || picked != null
                    && picked.getMembers(RangeEnum.getRangeByVal(d.getScope())).stream().anyMatch(m -> m.getId().equals(memberId));
            if (hit && d.isExclude()) {
                return false;
            }
            in = in || hit;
        }
        return in;
    }

    public boolean containsNumber(String number) {
        // A number the cache does not know gives false.
        MemberBean m = members().getMember(number);
        return m != null && contains(m.getId());
    }

    public String toPlantString() {
        return toPlantString(ShowTypeEnum.NUMNAME);
    }

    /** The picked members as text: "number name" (or as the show type says), excluded ones marked. */
    public String toPlantString(ShowTypeEnum showType) {
        return selectRangeList.stream().map(d -> {
            MemberBean m = members().getMember(d.getId());
            // A member unknown to the cache shows as its raw id. Any show type other than NUMBER
            // or NAME gives "number name".
            String text = m == null ? String.valueOf(d.getId()) : showType == ShowTypeEnum.NUMBER ? m.getNumber()
                    : showType == ShowTypeEnum.NAME ? m.getNameString() : m.getNumber() + " " + m.getNameString();
            // Excluded entries get a leading "-" and entries are joined by commas, as in "A01
            // Alpha,-A02 Beta".
            return (d.isExclude() ? "-" : "") + text;
        }).collect(Collectors.joining(","));
    }

    public String toByteSerialized() {
        return ObjectSerialUtil.toByteSerialized(this);
    }

    public static DimensionVersionScope deSerializedBytes(String text) {
        return ObjectSerialUtil.deSerializedBytes(text);
    }
}
