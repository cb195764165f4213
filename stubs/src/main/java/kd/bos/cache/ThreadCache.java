// Stand-in for the host platform (kd.bos): values kept for the current thread (request).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(Object key) {
        return VALUES.get().get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> supplier) {
        return (T) VALUES.get().computeIfAbsent(key, k -> supplier.get());
    }

    public static void put(Object key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(Object key) {
        VALUES.get().remove(key);
    }

    /** The host ends a request: its values are dropped. */
    public static void clear() {
        VALUES.get().clear();
    }

    public static boolean exists(Object key) {
        return VALUES.get().containsKey(key);
    }
}
