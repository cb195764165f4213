// Stand-in for the maker's base-service module (kd.epm.epbs.common): the members of one dimension, read from the dimension's member entity.
package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;

public class EpbsMemberCache {

    private final Map<Long, MemberBean> members = new LinkedHashMap<>();
    private final EpbsModelCache modelCache;
    private final Long dimId;

    EpbsMemberCache(EpbsModelCache modelCache, DimensionBean dim) {
        this.modelCache = modelCache;
        this.dimId = dim == null ? null : dim.getId();
        if (dim == null) {
            return;
        }
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject r : StoreReader.load(dim.getDimType().getMemberTreemodel(),
                "id,number,name,parent,dimension,storagetype,shownumber,shortname,view,isshare,refmember,defcurrency",
                new QFilter("dimension", "=", dim.getId()))) {
            long id = StoreReader.lng(r, "id");
            members.put(id, new MemberBean(id, StoreReader.str(r, "number"), StoreReader.str(r, "name"), dim.getId(),
                    StoreReader.str(r, "shownumber"), StoreReader.str(r, "storagetype"), StoreReader.lng(r, "view"),
                    StoreReader.bool(r, "isshare"), StoreReader.lng(r, "refmember"), StoreReader.lng(r, "defcurrency")));
            if (dim.getDimType().getDimTypeEnum() == kd.epm.epbs.common.enums.model.DimTypeEnum.Year) {
                // the members of a year dimension are year members (callers cast them)
                members.put(id, new kd.epm.epbs.common.model.bean.YearMemberBean(id, StoreReader.str(r, "number"), StoreReader.str(r, "name"), dim.getId(),
                        StoreReader.str(r, "shownumber"), StoreReader.str(r, "storagetype"), StoreReader.lng(r, "view"),
                        StoreReader.bool(r, "isshare"), StoreReader.lng(r, "refmember"), StoreReader.lng(r, "defcurrency")));
            }
            members.get(id).setShortName(StoreReader.str(r, "shortname"));
            parents.put(id, StoreReader.lng(r, "parent"));
        }
        Map<Long, MemberBean> currencies = new HashMap<>();
        DimensionBean currencyDim = modelCache.getDimensionCollection().stream()
                .filter(d -> d.getDimType().getDimTypeEnum() == kd.epm.epbs.common.enums.model.DimTypeEnum.Currency).findFirst().orElse(null);
        if (currencyDim != null && !Objects.equals(currencyDim.getId(), dim.getId())) {
            currencies.putAll(new EpbsMemberCache(modelCache, currencyDim).members);
        } else {
            currencies.putAll(members);
        }
        Map<Long, ViewBean> views = new HashMap<>();
        for (MemberBean m : members.values()) {
            ViewBean v = modelCache.getViewById(m.getViewId());
            if (v != null) {
                views.put(v.getId(), v);
            }
        }
        MemberBean.linkAll(members, parents, currencies, views);
    }

    /** A cache over the same members (for caches of the apps built on this one). */
    protected EpbsMemberCache(EpbsMemberCache other) {
        this.modelCache = other.modelCache;
        this.dimId = other.dimId;
        this.members.putAll(other.members);
    }

    public MemberBean getMember(Long id) {
        return id == null ? null : members.get(id);
    }

    public MemberBean getMember(String number) {
        return members.values().stream().filter(m -> m.getNumber().equals(number)).findFirst().orElse(null);
    }

    /** The member with the number in the view (members without a view are in every view). */
    public MemberBean getMember(Long viewId, String number) {
        return members.values().stream().filter(m -> m.getNumber().equals(number)
                && (viewId == null || viewId == 0L || m.getViewId() == 0L || viewId.equals(m.getViewId()))).findFirst().orElse(null);
    }

    /** The member with the number in the view with the view number. */
    public MemberBean getMember(String viewNumber, String number) {
        ViewBean view = viewNumber == null ? null : modelCache.getViewCollectionByDim(dimId).stream()
                .filter(v -> viewNumber.equals(v.getNumber())).findFirst().orElse(null);
        return getMember(view == null ? null : view.getId(), number);
    }

    /** The top member of the view. */
    public MemberBean getRootMember(Long viewId) {
        return members.values().stream().filter(m -> m.getParent() == null
                && (viewId == null || viewId == 0L || m.getViewId() == 0L || viewId.equals(m.getViewId()))).findFirst().orElse(null);
    }

    /** The shared members standing for the given member. */
    public List<MemberBean> getShareMembers(Long memberId) {
        return members.values().stream().filter(m -> m.isShare() && Objects.equals(m.getRefMemberId(), memberId))
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
