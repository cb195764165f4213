// Stand-in for the maker's base-service module (kd.epm.epbs.common): gives the property cache of a dimension.
package kd.epm.epbs.common.model.cache;

public class EpbsPropCacheHelper {

    public static EpbsPropCache get(long modelId, Long dimensionId) {
        return new EpbsPropCache(dimensionId == null ? 0L : dimensionId);
    }
}
