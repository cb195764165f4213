// Stand-in for the maker's base-service module (kd.epm.epbs.common): a process-wide cache filled on first use.
package kd.epm.epbs.common.cache.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class GlobalCacheServiceHelper {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getOrLoadNode(String key, Supplier<T> loader) {
        Object v = CACHE.get(key);
        if (v == null) {
            v = loader.get();
            if (v != null) {
                CACHE.put(key, v);
            }
        }
        return (T) v;
    }
}
