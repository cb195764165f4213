// Stand-in for the maker's base-service module (kd.epm.epbs.common): JSON through fastjson (object keys written as strings).
package kd.epm.epbs.common.util;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JSONUtils {

    public static <T> T parse(String json, Class<T> clazz) {
        return json == null ? null : JSON.parseObject(json, clazz);
    }

    /** The list takes the element type its caller asks for; the class says what each element is parsed into. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> parseArray(String json, Class<?> clazz) {
        return json == null ? null : (List<T>) JSON.parseArray(json, clazz);
    }

    public static String toString(Object o) {
        return JSON.toJSONString(o, SerializerFeature.WriteNonStringKeyAsString);
    }

    public static String toJson(Object o) {
        return JSON.toJSONString(o, SerializerFeature.WriteNonStringKeyAsString);
    }
}
