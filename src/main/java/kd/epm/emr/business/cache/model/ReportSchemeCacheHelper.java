/*
 * A static concurrent map holds each scheme by id for all callers until invalidateCache removes
 * it.
 */
package kd.epm.emr.business.cache.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Report schemes read once and kept by scheme id until a change of the scheme invalidates them. */
public class ReportSchemeCacheHelper {

    private static final Map<Long, Object> CACHE = new ConcurrentHashMap<>();

    private ReportSchemeCacheHelper() {
    }

    /** The cached scheme, loaded with the loader the first time. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Long schemeId, Function<Long, T> loader) {
        // The loader runs only when the id is absent. A loader returning null stores nothing, so
        // it runs again on the next call, and a null schemeId throws NullPointerException.
        return (T) CACHE.computeIfAbsent(schemeId, loader::apply);
    }

    public static void invalidateCache(Long schemeId) {
        CACHE.remove(schemeId);
    }
}
