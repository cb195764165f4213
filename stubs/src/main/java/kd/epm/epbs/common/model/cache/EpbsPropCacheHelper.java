// Stand-in for the maker's base-service module (kd.epm.epbs.common): gives the property cache of a dimension.
package kd.epm.epbs.common.model.cache;

public class EpbsPropCacheHelper {

    public static EpbsPropCache get(long modelId, String dimensionNumber) {
        kd.epm.epbs.common.model.bean.DimensionBean d = EpbsModelCacheHelper.get(modelId).getDimension(dimensionNumber);
        return get(modelId, d == null ? null : d.getId());
    }

    public static EpbsPropCache get(long modelId, Long dimensionId) {
        return new EpbsPropCache(dimensionId == null ? 0L : dimensionId);
    }
}
