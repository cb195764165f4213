/*
 * Queries the business model's entity with the event's filters and sums the traced measure over
 * the rows found. The context supplies the model, the business model and the measure. The event
 * text supplies only the filters.
 */
package kd.epm.emr.business.cardtrace.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

/**
 * The rows of the business model's data behind a traced value: the event data names the members
 * ({"filters": {field: member number}}); the answer holds each row's fields, the measure's total and the row count.
 */
public class CardTraceQueryHandler implements CardTraceEventHandler {
    @Override
    public Map<String, Object> handle(String eventData, CardTraceQueryContext context) {
        Map<String, Object> result = new LinkedHashMap<>();
        BizModelBean bizModel = context.getBizModelId() == null ? null
                : EmrModelCacheHelper.get(context.getModelId()).getBizModelById(context.getBizModelId());
        // Without a business model or its entity, the answer holds only rows (empty) and total
        // (zero). It has no measureNumber or count keys.
        if (bizModel == null || bizModel.getDynFormId() == null) {
            result.put("rows", new ArrayList<>());
            result.put("total", BigDecimal.ZERO);
            return result;
        }
        JSONObject data = eventData == null || eventData.isEmpty() ? new JSONObject() : JSON.parseObject(eventData);
        JSONObject filters = data.getJSONObject("filters") == null ? new JSONObject() : data.getJSONObject("filters");
        List<String> fields = new ArrayList<>();
        for (IBizModelDim f : bizModel.getBizModelDimCollection(false)) {
            fields.add(f.getNumber());
        }
        // A context with no measure falls back to fmoney. The measure is added to the selected
        // fields when the business model's fields lack it, so its value is always read.
        String measure = context.getMeasureNumber() == null ? "fmoney" : context.getMeasureNumber();
        if (!fields.contains(measure)) {
            fields.add(measure);
        }
        QFilter q = null;
        // Filter keys are used as field names and joined with AND. With no filters, the query
        // passes null and returns every row.
        for (String k : filters.keySet()) {
            QFilter one = new QFilter(k, "=", filters.get(k));
            q = q == null ? one : q.and(one);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject r : QueryServiceHelper.query(bizModel.getDynFormId(), String.join(",", fields), q == null ? null : q.toArray())) {
            Map<String, Object> row = new LinkedHashMap<>();
            fields.forEach(f -> row.put(f, r.get(f)));
            rows.add(row);
            Object v = r.get(measure);
            // Only plain decimals count toward the total: "12.50" and "-3" are added. "1E3", ".5"
            // and "1,000" are skipped, though their rows are still listed.
            if (v != null && v.toString().matches("-?\\d+(\\.\\d+)?")) {
                total = total.add(new BigDecimal(v.toString()));
            }
        }
        result.put("measureNumber", measure);
        result.put("rows", rows);
        result.put("total", total);
        result.put("count", rows.size());
        return result;
    }
}
