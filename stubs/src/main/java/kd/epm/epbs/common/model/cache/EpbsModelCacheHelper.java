// Stand-in for the maker's base-service module (kd.epm.epbs.common): gives the metadata cache of a model.
package kd.epm.epbs.common.model.cache;

public class EpbsModelCacheHelper {

    /** Read fresh each time, so it always shows what the store holds. */
    public static EpbsModelCache get(long modelId) {
        return new EpbsModelCache(modelId);
    }

    public static EpbsModelCache get(Long modelId) {
        return new EpbsModelCache(modelId == null ? 0L : modelId);
    }
}
