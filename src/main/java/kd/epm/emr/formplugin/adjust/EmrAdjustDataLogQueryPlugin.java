/*
 * Loads the report rows from the emr_adjustdata_log log entity through LogORM, selecting all of
 * its dynamic properties. The filter starts from the serialized key_commfilter that
 * EmrAdjustDataLogListPlugin.beforeQuery puts in the custom params. Head filters are ANDed onto
 * it, and so is a like condition on detaillog when a dimension selection exists. The model and
 * business model ids used to order dimensions come from the same custom params.
 */
package kd.epm.emr.formplugin.adjust;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.util.DynUtils;
import kd.epm.epbs.common.util.LongUtil;

public class EmrAdjustDataLogQueryPlugin extends AbstractReportListDataPlugin {

    public static final String DIMS_VALUE_KEY = "dimsvalue";

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        // The HashSet drops duplicate property names, and the select list then follows the set's
        // iteration order.
        HashSet<String> properties = new HashSet<>(DynUtils.getDynamicTypeProperties(
                "emr_adjustdata_log"));
        return LogORM.create().queryDataSet("emr_adjustdata_log", String.join(",", properties),
                getQueryFilters(reportQueryParam), 100000, 0);
    }

    private QFilter[] getQueryFilters(ReportQueryParam reportQueryParam) {
        QFilter qFilter = QFilter.fromSerializedString(
                (String) reportQueryParam.getCustomParam().get("key_commfilter"));

        String dimsValueStr = null;
        List<FilterItemInfo> filterItems = reportQueryParam.getFilter().getFilterItems();
        // When several dimsvalue items are non-empty, the last one wins.
        for (FilterItemInfo info : filterItems) {
            if (DIMS_VALUE_KEY.equals(info.getPropName()) && info.getValue() != null) {
                String value = info.getValue().toString();
                if (StringUtils.isNotEmpty(value)) {
                    dimsValueStr = value;
                }
            }
        }
        JSONObject jsonObject = null;
        if (dimsValueStr != null) {
            jsonObject = JSON.parseObject(dimsValueStr);
        }
        List<QFilter> headFilters = reportQueryParam.getFilter().getHeadFilters();
        if (headFilters != null && !headFilters.isEmpty()) {
            for (QFilter filter : headFilters) {
                qFilter.and(filter);
            }
        }
        if (jsonObject != null) {
            Long modelId = LongUtil.toLong(reportQueryParam.getCustomParam().get("key_modelId"));
            Long bizModelId = LongUtil.toLong(reportQueryParam.getCustomParam().get("key_bizModelId"));
            Map<String, Integer> dimMap = AdjustMainDimProvider.buildDimensionOrderMap(modelId, bizModelId);
            List<String> members = new ArrayList<>(16);
            // 按维度顺序拼接成员编码，未选择的维度用通配符占位
            for (String dim : dimMap.keySet()) {
                JSONArray jsonArray = jsonObject.getJSONArray(dim);
                if (jsonArray != null) {
                    // Only the first selected member of a dimension is used, matching the
                    // single-select child form.
                    members.add(jsonArray.getJSONObject(0).getString("number"));
                } else {
                    members.add("%");
                }
            }
            String value = String.join("|", members);
            // Unchosen dimensions become "%" placeholders, so a pattern such as "%|X|%" matches
            // any member in those positions.
            qFilter.and("detaillog", "like", value);
        }
        return qFilter.toArray();
    }
}
