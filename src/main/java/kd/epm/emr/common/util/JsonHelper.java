/*
 * Fetches a nested object from JSON whether it is stored as an object, as JSON text, or as another
 * value converted by fastjson.
 */
package kd.epm.emr.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Reads nested JSON. */
public class JsonHelper {

    /** The object under key; a value held as JSON text is parsed; null when absent. */
    public static JSONObject getJsonObject(JSONObject json, String key) {
        if (json == null) {
            return null;
        }
        Object value = json.get(key);
        // An object already parsed is returned as is, so changes to it reach json.
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return JSON.parseObject((String) value);
        }
        return value == null ? null : (JSONObject) JSON.toJSON(value);
    }
}
