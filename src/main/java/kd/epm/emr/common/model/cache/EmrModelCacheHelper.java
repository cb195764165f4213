/*
 * Hands out a new EmrModelCache per call; the Long form maps a null id to 0.
 */
package kd.epm.emr.common.model.cache;

/** Gives the metadata cache of a model; read fresh each time, so it shows what the store holds. */
public class EmrModelCacheHelper {

    public static EmrModelCache get(long modelId) {
        return new EmrModelCache(modelId);
    }

    public static EmrModelCache get(Long modelId) {
        return new EmrModelCache(modelId == null ? 0L : modelId);
    }
}
