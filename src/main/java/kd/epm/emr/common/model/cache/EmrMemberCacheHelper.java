/*
 * Builds a new EmrMemberCache on each call from the base module's member cache for a model and a
 * dimension given by id or number.
 */
package kd.epm.emr.common.model.cache;

import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

/** Gives the member cache of a dimension of a model. */
public class EmrMemberCacheHelper {

    public static EmrMemberCache get(long modelId, Long dimensionId) {
        return new EmrMemberCache(EpbsMemberCacheHelper.get(modelId, dimensionId));
    }

    public static EmrMemberCache get(Long modelId, Long dimensionId) {
        // A null model id becomes 0 before the lookup.
        return get(modelId == null ? 0L : modelId, dimensionId);
    }

    public static EmrMemberCache get(long modelId, long dimensionId) {
        // Boxes the id and goes through the Long overload, so every id form ends at the same base
        // lookup.
        return get(modelId, Long.valueOf(dimensionId));
    }

    public static EmrMemberCache get(long modelId, String dimensionNumber) {
        return new EmrMemberCache(EpbsMemberCacheHelper.get(modelId, dimensionNumber));
    }
}
