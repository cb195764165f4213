/*
 * Builds the ORM filter that limits which members of a dimension a manual adjustment row can pick.
 * It starts from the dimension id and may narrow it to ids from the member cache: the leaves of
 * the whole dimension, or the head's org subtree (leaves only if asked). Then it adds the caller's
 * filter.
 */
package kd.epm.emr.business.adjust.provider;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

/** Which members of a dimension a manual adjustment's rows may pick. */
public class AdjustDimensionFilterProvider {

    /**
     * The dimension's members; onlyLeaf keeps the leaf ones; limitToHead keeps, for the head's
     * entity dimension, the head's org and the orgs under it; extra (when given) is added.
     */
    public static QFilter getManualDimensionScopeQFilter(AdjustOperationContext ctx, AdjustManualModel head, DimensionBean dim,
            boolean onlyLeaf, boolean limitToHead, QFilter extra) {
        QFilter qf = new QFilter("dimension", "=", dim.getId());
        MemberBean root = null;
        // The subtree limit applies only when it is asked for, dim is the head's entity dimension,
        // and the head has a non-null, non-zero belonging subject. Otherwise root stays null.
        if (limitToHead && dim.getId().equals(head.getEntityDimId()) && head.getBelongSubject() != null && head.getBelongSubject() != 0L) {
            root = EpbsMemberCacheHelper.get(ctx.getModelId(), dim.getId()).getMember(head.getBelongSubject());
        }
        // When neither limit applies, no id list is built and the filter is the dimension
        // condition plus extra.
        if (root != null || onlyLeaf) {
            List<Long> ids = new ArrayList<>();
            if (root != null) {
                // Collects the members in the root's ALL range, keeping only leaves when onlyLeaf
                // is set.
                for (MemberBean m : root.getMembers(RangeEnum.ALL)) {
                    if (!onlyLeaf || m.isLeaf()) {
                        ids.add(m.getId());
                    }
                }
            }
            // With a root, the subtree ids are used. Otherwise onlyLeaf alone applies, and the
            // leaf ids of the entire dimension are used.
            qf = root != null ? qf.and(new QFilter("id", "in", ids)) : qf.and(new QFilter("id", "in", leafIds(ctx, dim)));
        }
        return extra == null ? qf : qf.and(extra);
    }

    private static List<Long> leafIds(AdjustOperationContext ctx, DimensionBean dim) {
        List<Long> ids = new ArrayList<>();
        // The dimension's root member is looked up by the dimension's own number. If the cache has
        // no such member, the list stays empty.
        MemberBean root = EpbsMemberCacheHelper.get(ctx.getModelId(), dim.getId()).getMember(dim.getNumber());
        if (root != null) {
            root.getMembers(RangeEnum.ALL).stream().filter(MemberBean::isLeaf).forEach(m -> ids.add(m.getId()));
        }
        return ids;
    }
}
