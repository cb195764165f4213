// Stand-in for the maker's base-service module (kd.epm.epbs.common): gives the member cache of a dimension.
package kd.epm.epbs.common.model.cache;

public class EpbsMemberCacheHelper {

    public static EpbsMemberCache get(long modelId, Long dimensionId) {
        EpbsModelCache mc = EpbsModelCacheHelper.get(modelId);
        return new EpbsMemberCache(mc, mc.getDimensionById(dimensionId));
    }

    public static EpbsMemberCache get(long modelId, String dimensionNumber) {
        EpbsModelCache mc = EpbsModelCacheHelper.get(modelId);
        return new EpbsMemberCache(mc, mc.getDimension(dimensionNumber));
    }
}
