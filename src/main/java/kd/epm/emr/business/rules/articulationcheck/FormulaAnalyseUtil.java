/*
 * Turns a stored JSON object text into a map of its keys to their values as text.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Reads the result map a check stores with its report ({"left": text, "right": text}). */
public class FormulaAnalyseUtil {
    private FormulaAnalyseUtil() {
    }

    public static Map<String, String> packFormulaResult(String resultMap) {
        Map<String, String> map = new HashMap<>();
        // Null, or text that does not start with { after trimming, gives an empty map; nested
        // objects and arrays come back as their JSON text.
        if (resultMap == null || !resultMap.trim().startsWith("{")) {
            return map;
        }
        JSONObject o = JSON.parseObject(resultMap);
        o.forEach((k, v) -> map.put(k, v == null ? null : v.toString()));
        return map;
    }
}
