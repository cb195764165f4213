// Stand-in for the maker's base-service module (kd.epm.epbs.common): builds maps from key/value lists.
package kd.epm.epbs.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapInitHelper {

    /** ofMap(k1, v1, k2, v2, ...) in the order given. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> ofMap(Object... kv) {
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            map.put((K) kv[i], (V) kv[i + 1]);
        }
        return map;
    }

    /** A spread cell value: row "r", column "c", value "v". */
    public static LinkedHashMap<String, Object> ofCvMap(int r, int c, Object v) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(4);
        map.put("r", r);
        map.put("c", c);
        map.put("v", v);
        return map;
    }
}
