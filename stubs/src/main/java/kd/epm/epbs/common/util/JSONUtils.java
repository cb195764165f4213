// Stand-in for the maker's base-service module (kd.epm.epbs.common): JSON through fastjson.
package kd.epm.epbs.common.util;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static <T> T parse(String json, Class<T> clazz) {
        return json == null ? null : JSON.parseObject(json, clazz);
    }

    /** The element type may be a parameterized form of the class, e.g. List<Map<String, String>> from Map.class. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> parseArray(String json, Class<? super T> clazz) {
        return json == null ? null : (List<T>) JSON.parseArray(json, clazz);
    }

    public static String toString(Object o) {
        return JSON.toJSONString(o);
    }

    public static String toJson(Object o) {
        return JSON.toJSONString(o);
    }
}
