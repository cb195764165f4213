package kd.epm.emr.business.cardtrace;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** The first data of the card trace page from its parameters ({"measureNumber": m, "filters": {field: member}}). */
public class CardTraceInitDataBuilder {
    public static Map<String, Object> build(Long modelId, String params) {
        Map<String, Object> data = new LinkedHashMap<>();
        JSONObject json = params == null || params.isEmpty() ? new JSONObject() : JSON.parseObject(params);
        data.put("modelId", modelId);
        data.put("measureNumber", json.getString("measureNumber"));
        data.put("filters", json.getJSONObject("filters") == null ? new JSONObject() : json.getJSONObject("filters"));
        return data;
    }
}
