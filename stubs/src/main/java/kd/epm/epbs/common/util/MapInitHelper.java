// Stand-in for the maker's base-service module (kd.epm.epbs.common): builds maps from key/value pairs.
package kd.epm.epbs.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapInitHelper {

    /** A map of the pairs, in the order given. */
    public static <K, V> Map<K, V> ofMap(K k1, V v1) {
        Map<K, V> map = new LinkedHashMap<>();
        map.put(k1, v1);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2) {
        Map<K, V> map = new LinkedHashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2, K k3, V v3) {
        Map<K, V> map = new LinkedHashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4) {
        Map<K, V> map = new LinkedHashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5) {
        Map<K, V> map = new LinkedHashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        map.put(k5, v5);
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
