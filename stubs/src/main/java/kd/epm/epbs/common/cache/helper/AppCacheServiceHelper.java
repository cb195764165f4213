// Stand-in for the maker's base-service module (kd.epm.epbs.common): an app-wide cache with optional expiry.
package kd.epm.epbs.common.cache.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCacheServiceHelper {

    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    public static void put(String key, Object value) {
        put(key, value, 0);
    }

    /** Keeps the value for the given seconds (0 keeps it until replaced). */
    public static void put(String key, Object value, int timeoutSeconds) {
        long expires = timeoutSeconds <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutSeconds * 1000L;
        CACHE.put(key, new Object[] {value, expires});
    }

    public static <T> T get(String key, Class<T> clazz) {
        Object[] entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            CACHE.remove(key);
            return null;
        }
        return clazz.cast(entry[0]);
    }
}
