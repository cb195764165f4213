/*
 * Builds the card trace page's starting data, which always holds the keys modelId, measureNumber
 * and filters. The first non-blank character of the parameter text chooses which branch reads it.
 */
package kd.epm.emr.business.cardtrace;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.emr.business.datatrace.DataTraceLinkParams;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * The first data of the card trace page from its parameters: the serialized list of DataTraceLinkParams a report
 * passes (the first traced measure and the members of its cell), or JSON {"measureNumber": m, "filters": {field: member}}.
 */
public class CardTraceInitDataBuilder {
    public static Map<String, Object> build(Long modelId, String params) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("modelId", modelId);
        // Text whose trimmed form does not start with "{" goes to deserialization. Only the first
        // link's first measure is read, and its members with null values are left out of filters.
        if (params != null && !params.isEmpty() && !params.trim().startsWith("{")) {
            List<DataTraceLinkParams> links = ObjectSerialUtil.deSerializedBytes(params);
            // With no links, or a first link with no measures, measureNumber is null and filters
            // is empty.
            DataTraceLinkParams.Measure measure = links == null || links.isEmpty() || links.get(0).getMeasureList().isEmpty()
                    ? null : links.get(0).getMeasureList().get(0);
            JSONObject filters = new JSONObject();
            if (measure != null && measure.getCommonMemberMap() != null) {
                measure.getCommonMemberMap().forEach((k, v) -> {
                    if (v != null) {
                        filters.put(k, v);
                    }
                });
            }
            data.put("measureNumber", measure == null ? null : measure.getMeasureNumber());
            data.put("filters", filters);
            return data;
        }
        // Null or empty text gives an empty object, so measureNumber is null and filters is an
        // empty object rather than null.
        JSONObject json = params == null || params.isEmpty() ? new JSONObject() : JSON.parseObject(params);
        data.put("measureNumber", json.getString("measureNumber"));
        data.put("filters", json.getJSONObject("filters") == null ? new JSONObject() : json.getJSONObject("filters"));
        return data;
    }
}
