/*
 * Wraps a base-module member cache, passing each lookup by id, number or view straight to it, and
 * adds a walk that lists a whole dimension from its top member down.
 */
package kd.epm.emr.common.model.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;

/** The members of one dimension of a model of this app, read through the base module's member cache. */
public class EmrMemberCache extends EpbsMemberCache {
    private final EpbsMemberCache members;

    /**
     * Package-private, so instances come from EmrMemberCacheHelper; the wrapped cache goes to the
     * superclass and is also kept in the field every lookup here uses.
     */
    EmrMemberCache(EpbsMemberCache members) {
        super(members);
        this.members = members;
    }

    public MemberBean getMember(Long id) {
        return members.getMember(id);
    }

    public MemberBean getMember(long id) {
        // Boxes the primitive id so it reaches the same lookup as the Long overload.
        return members.getMember(Long.valueOf(id));
    }

    public MemberBean getMember(String number) {
        return members.getMember(number);
    }

    /** The member with the number in the view. */
    public MemberBean getMember(Long viewId, String number) {
        return members.getMember(viewId, number);
    }

    /** The top member of the view. */
    public MemberBean getRootMember(Long viewId) {
        return members.getRootMember(viewId);
    }

    /** Every member of the dimension: the top member and all below it. */
    public Collection<MemberBean> getMemberCollection() {
        Map<Long, MemberBean> all = new LinkedHashMap<>();
        // Passes null as the view; when no top member comes back the result is an empty list.
        MemberBean root = members.getRootMember(null);
        if (root != null) {
            all.put(root.getId(), root);
            for (MemberBean m : root.getAllChildren()) {
                // Keyed by id in insertion order, so a member reached twice is listed once, at its
                // first place, with the top member first.
                all.putIfAbsent(m.getId(), m);
            }
        }
        // A new list is built on each call.
        return new ArrayList<>(all.values());
    }
}
