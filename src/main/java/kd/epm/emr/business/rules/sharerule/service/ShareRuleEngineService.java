/*
 * Builds the datasets that one saved share rule logic needs. The constructor loads and parses the
 * logic and resolves the origin and target models. Those three stay fixed for the instance,
 * together with the debug flag and the run parameters. Each public method queries afresh and keeps
 * nothing between calls, so they can run in any order. sourceRows applies data ranges and run
 * parameters to the origin entity, and factorRows parses the factor's stored JSON. The target
 * method matches the two through the grouping fields, splits each shared metric by factor ratios
 * and rounds it. Every result goes through toDataSet, which infers the column types from the
 * values.
 */
package kd.epm.emr.business.rules.sharerule.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.enums.ShareRuleModelMappingEnum;
import kd.epm.emr.business.enums.ShareRuleSourceEnum;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorFieldPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleOriginDataRangeVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetStoragePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetValueVo;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.RuleExecParam;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.Pair;

/**
 * Computes one logic of a share rule over the stored data: the source rows of the origin model
 * (data ranges and run members applied), the factor rows, the shared target rows (each source
 * amount split by the factor values of its group, plus a totals row) and the offset rows.
 */
public class ShareRuleEngineService {
    /**
     * Key under which each factor row keeps its numeric value. It is a reserved column name, so a
     * factor column with the same number would be overwritten by it.
     */
    public static final String FACTOR_VALUE = "factor_value";
    private final long modelId;
    private final boolean debug;
    private final RuleExecParam.RuleExecCommonParam commonParam;
    private final ShareRulePageVo pageVo;
    private final BizModelBean origin;
    private final BizModelBean target;

    /**
     * Construction fails when the logic can't be found or its origin model is missing. A missing
     * target part or target model id only leaves target null, and later methods then fall back to
     * source field names.
     */
    public ShareRuleEngineService(Long modelId, Long logicId, boolean debug, RuleExecParam.RuleExecCommonParam commonParam) {
        this.modelId = modelId;
        this.debug = debug;
        this.commonParam = commonParam;
        this.pageVo = loadPageVo(logicId);
        // loadPageVo only returns a logic with an origin part, so this chain can't fail on that
        // part; only the model lookup can come back null.
        this.origin = EmrModelCacheHelper.get(modelId).getBizModelById(pageVo.getShareRuleOriginPageVo().getBizModelId());
        this.target = pageVo.getShareRuleTargetPageVo() == null || pageVo.getShareRuleTargetPageVo().getBizModelId() == null ? null
                : EmrModelCacheHelper.get(modelId).getBizModelById(pageVo.getShareRuleTargetPageVo().getBizModelId());
        if (origin == null) {
            throw new KDBizException(ResManager.loadKDString("原数模型不存在。", "ShareRuleEngineService_1", "epm-emr-business"));
        }
    }

    private static ShareRulePageVo loadPageVo(Long logicId) {
        // Every rule row whose entry id equals logicId is tried in query order. The first one that
        // parses to a logic with an origin part wins, and the exception below covers both no match
        // and nothing usable.
        for (DynamicObject rule : QueryServiceHelper.query("emr_rule_entity", "id,entryentity.id,entryentity.segment_expression,entryentity.segment_commitexpression",
                new QFilter[]{new QFilter("entryentity.id", "=", logicId)})) {
            String expression = rule.getString("entryentity.segment_expression");
            ShareRulePageVo vo = ShareRuleHelper.parseShareRulePageVo(expression);
            if (vo != null && vo.getShareRuleOriginPageVo() != null) {
                return vo;
            }
        }
        throw new KDBizException(ResManager.loadKDString("分摊规则逻辑不存在或未保存。", "ShareRuleEngineService_0", "epm-emr-business"));
    }

    private static String entity(BizModelBean bizModel) {
        // The entity to query for a model: its dynamic form id when set, otherwise its number.
        return bizModel.getDynFormId() == null ? bizModel.getNumber() : bizModel.getDynFormId();
    }

    /**
     * Returns the numbers of all the model's dimensions in collection order. They serve both as
     * the query's select list and as the source and offset dataset columns.
     */
    private List<String> fields(BizModelBean bizModel) {
        List<String> fields = new ArrayList<>();
        for (IBizModelDim dim : bizModel.getBizModelDimCollection(false)) {
            fields.add(dim.getNumber());
        }
        return fields;
    }

    /**
     * Duplicate ids fold into one metric and unknown ids are skipped. A null list gives an empty
     * set, and then target rows carry no amounts and the offset negates nothing.
     */
    private Set<String> shareMetrics() {
        Set<String> metrics = new LinkedHashSet<>();
        List<Long> ids = pageVo.getShareRuleOriginPageVo().getFieldIdList();
        if (ids != null) {
            for (Long id : ids) {
                IBizModelDim dim = origin.getBizModelDim(id);
                if (dim != null) {
                    metrics.add(dim.getNumber());
                }
            }
        }
        return metrics;
    }

    /** Each shared source metric to the target metric it is written to: the target field at the same place, else itself. */
    private Map<String, String> targetMetrics() {
        // With no target, ids stays null, so every metric maps to itself.
        Map<String, String> metrics = new LinkedHashMap<>();
        List<Long> ids = target == null ? null : pageVo.getShareRuleTargetPageVo().getFieldIdList();
        int i = 0;
        for (String m : shareMetrics()) {
            IBizModelDim dim = ids == null || i >= ids.size() ? null : target.getBizModelDim(ids.get(i));
            metrics.put(m, dim == null ? m : dim.getNumber());
            i++;
        }
        return metrics;
    }

    /** The source rows as maps of field number to value. */
    private List<Map<String, Object>> sourceRows() {
        // A data range becomes an "in" filter only when its field is known and its scope has
        // members. An empty scope therefore leaves that field unrestricted rather than matching
        // nothing.
        List<QFilter> filters = new ArrayList<>();
        List<ShareRuleOriginDataRangeVo> ranges = pageVo.getShareRuleOriginPageVo().getShareRuleDataRangeVoList();
        if (ranges != null) {
            for (ShareRuleOriginDataRangeVo range : ranges) {
                IBizModelDim dim = range.getFieldId() == null ? null : origin.getBizModelDim(range.getFieldId());
                Set<String> members = members(range.getRangeValue());
                if (dim != null && !members.isEmpty()) {
                    filters.add(new QFilter(dim.getNumber(), "in", members));
                }
            }
        }
        if (commonParam != null) {
            // Run parameters are resolved against the origin model by key. Unknown keys and null
            // pairs add no filter, and the pair's p2 is the value compared.
            for (Map.Entry<String, Pair<Long, String>> p : commonParam.getParams().entrySet()) {
                IBizModelDim dim = origin.getBizModelDim(p.getKey());
                if (dim != null && p.getValue() != null) {
                    filters.add(new QFilter(dim.getNumber(), "=", p.getValue().p2));
                }
            }
        }
        List<String> fields = fields(origin);
        List<Map<String, Object>> rows = new ArrayList<>();
        // Each result row is copied into a LinkedHashMap keyed by field number, so later steps can
        // overwrite values in place, as the offset does, in the same field order.
        for (DynamicObject row : QueryServiceHelper.query(entity(origin), String.join(",", fields), filters.toArray(new QFilter[0]))) {
            Map<String, Object> map = new LinkedHashMap<>();
            fields.forEach(f -> map.put(f, row.get(f)));
            rows.add(map);
        }
        return rows;
    }

    private static Set<String> members(RuleScopeDim scope) {
        // Member numbers in scope order, without duplicates; a null scope gives an empty set.
        Set<String> members = new LinkedHashSet<>();
        if (scope != null) {
            for (RuleMember m : scope.getMembers()) {
                members.add(m.getNumber());
            }
        }
        return members;
    }

    /** The factor rows: the factor's dimension values and its value. */
    private List<Map<String, Object>> factorRows() {
        List<Map<String, Object>> rows = new ArrayList<>();
        Long factorId = pageVo.getShareRuleFactorPageVO() == null ? null : pageVo.getShareRuleFactorPageVO().getShareFactorId();
        // Returns no factor rows when the factor part, the id or the record is missing, or when
        // the stored text isn't a JSON array. Every source row is then kept whole.
        DynamicObject factor = factorId == null ? null : QueryServiceHelper.queryOne("emr_sharefactor_entity", "id,factor", new QFilter[]{new QFilter("id", "=", factorId)});
        String json = factor == null ? null : factor.getString("factor");
        if (json == null || !json.trim().startsWith("[")) {
            return rows;
        }
        // Each array element becomes one row keyed by its colDataList numbers, plus FACTOR_VALUE.
        // A missing value counts as zero, so such a row takes no share unless all matched rows are
        // zero.
        for (Object o : JSON.parseArray(json)) {
            JSONObject entry = (JSONObject) o;
            Map<String, Object> row = new LinkedHashMap<>();
            JSONArray cols = entry.getJSONArray("colDataList");
            if (cols != null) {
                for (Object c : cols) {
                    JSONObject col = (JSONObject) c;
                    row.put(col.getString("number"), col.get("val"));
                }
            }
            row.put(FACTOR_VALUE, entry.getBigDecimal("value") == null ? BigDecimal.ZERO : entry.getBigDecimal("value"));
            rows.add(row);
        }
        return rows;
    }

    public DataSet queryShareSourceDataSet() {
        // Includes every origin field, not only the shared ones, with values as they were queried.
        return toDataSet(fields(origin), sourceRows());
    }

    public DataSet queryShareFactorDataSet() {
        List<Map<String, Object>> rows = factorRows();
        List<String> columns = new ArrayList<>();
        // Factor rows may carry different column numbers, so the columns are the union of all keys
        // in first-seen order. With no factor rows, the dataset has no columns.
        rows.forEach(r -> r.keySet().forEach(k -> {
            if (!columns.contains(k)) {
                columns.add(k);
            }
        }));
        return toDataSet(columns, rows);
    }

    /** The shared rows of the target model, and last a totals row of the shared amounts. */
    public DataSet createShareTargetDataSet() {
        Map<String, String> metrics = targetMetrics();
        // Columns are the target model's fields, or none without a target, then for each shared
        // metric its target name (if not already there) and a raw column named by the RAW_SOURCE
        // alias plus the source metric.
        List<String> columns = target == null ? new ArrayList<>() : fields(target);
        for (String m : metrics.keySet()) {
            if (!columns.contains(metrics.get(m))) {
                columns.add(metrics.get(m));
            }
            columns.add(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias() + m);
        }
        List<Map<String, Object>> factors = factorRows();
        Map<String, String> groupFields = groupFields();
        // Defaults to 2 decimal places when the logic sets no precision.
        int scale = pageVo.getResultPrecision() == null ? 2 : pageVo.getResultPrecision();
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, Object> totals = new LinkedHashMap<>();
        for (Map<String, Object> source : sourceRows()) {
            List<Map<String, Object>> matched = new ArrayList<>();
            for (Map<String, Object> f : factors) {
                boolean match = true;
                // Grouping pairs are compared as text through String.valueOf, so 1 and "1" match,
                // and a missing value on both sides ("null") matches too. With no grouping fields,
                // every factor row matches every source row.
                for (Map.Entry<String, String> g : groupFields.entrySet()) {
                    match &= Objects.equals(String.valueOf(f.get(g.getKey())), String.valueOf(source.get(g.getValue())));
                }
                if (match) {
                    matched.add(f);
                }
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (Map<String, Object> f : matched) {
                sum = sum.add((BigDecimal) f.get(FACTOR_VALUE));
            }
            // A zero sum is treated like no match, which also keeps the division below from
            // dividing by zero. The replacement row holds only the factor value, so target fields
            // read from the factor come out null.
            if (matched.isEmpty() || sum.signum() == 0) {
                // without factors the amount stays where it is (one share of the whole)
                matched = new ArrayList<>();
                Map<String, Object> whole = new LinkedHashMap<>();
                whole.put(FACTOR_VALUE, BigDecimal.ONE);
                matched.add(whole);
                sum = BigDecimal.ONE;
            }
            for (Map<String, Object> f : matched) {
                // Example: factors 1 and 2 sum to 3, giving ratios 0.3333333333 and 0.6666666667,
                // and an amount of 100 gives 33.33 and 66.67 at scale 2. Three equal factors give
                // 33.33 three times, or 99.99 in all.
                BigDecimal ratio = ((BigDecimal) f.get(FACTOR_VALUE)).divide(sum, 10, RoundingMode.HALF_UP);
                Map<String, Object> row = new LinkedHashMap<>();
                // Every column is first filled through targetValue; the metric loop below then
                // overwrites the metric and raw columns.
                for (String c : columns) {
                    row.put(c, targetValue(c, source, f));
                }
                for (String m : metrics.keySet()) {
                    BigDecimal amount = toDecimal(source.get(m));
                    BigDecimal shared = amount.multiply(ratio).setScale(scale, RoundingMode.HALF_UP);
                    String t = metrics.get(m);
                    row.put(t, shared);
                    row.put(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias() + m, amount);
                    // Totals add up the rounded shares, so they equal the sum of the result rows,
                    // which can differ from the raw total by rounding.
                    totals.put(t, toDecimal(totals.get(t)).add(shared));
                    // Only seeds the raw key with zero if it is absent; the raw amount is added
                    // after the factor loop.
                    totals.put(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias() + m, toDecimal(totals.get(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias() + m)));
                }
                result.add(row);
            }
            // the raw amount counts once per source row, however many factor rows share it
            for (String m : metrics.keySet()) {
                String raw = ShareRuleModelMappingEnum.RAW_SOURCE.getAlias() + m;
                totals.put(raw, toDecimal(totals.get(raw)).add(toDecimal(source.get(m))));
            }
        }
        // Always appended, even with no source rows, when it is an empty map and gives an all-null
        // row. It holds only metric and raw keys, so every other column is null in it.
        result.add(totals);
        return toDataSet(columns, result);
    }

    /** The source rows with their shared amounts reversed (what is taken out of the origin). */
    public DataSet createShareOffsetDataSet() {
        Set<String> metrics = shareMetrics();
        // Uses a fresh query, so negating in place touches no other dataset. Non-metric fields
        // stay as queried, so each offset row carries its source row's members, and a null or
        // empty amount becomes zero.
        List<Map<String, Object>> rows = sourceRows();
        for (Map<String, Object> row : rows) {
            for (String m : metrics) {
                row.put(m, toDecimal(row.get(m)).negate());
            }
        }
        return toDataSet(fields(origin), rows);
    }

    /** Factor field number to the origin field number the factor rows are matched on. */
    private Map<String, String> groupFields() {
        Map<String, String> groups = new LinkedHashMap<>();
        if (pageVo.getShareRuleFactorPageVO() == null || pageVo.getShareRuleFactorPageVO().getShareRuleFactorFieldPageVoList() == null) {
            return groups;
        }
        for (ShareRuleFactorFieldPageVo f : pageVo.getShareRuleFactorPageVO().getShareRuleFactorFieldPageVoList()) {
            // A field is used only when it is marked groupAccord and its origin field is known.
            // Its key is the number of the field found by fieldId (origin first, then target),
            // falling back to the origin field's own number. A later field with the same key
            // replaces an earlier one.
            IBizModelDim originDim = f.getOriginDimFieldId() == null ? null : origin.getBizModelDim(f.getOriginDimFieldId());
            if (Boolean.TRUE.equals(f.getGroupAccord()) && originDim != null) {
                IBizModelDim factorDim = f.getFieldId() == null ? null : findField(f.getFieldId());
                groups.put(factorDim == null ? originDim.getNumber() : factorDim.getNumber(), originDim.getNumber());
            }
        }
        return groups;
    }

    private IBizModelDim findField(Long fieldId) {
        // Looks in the origin model first, then the target model; null when neither knows the id,
        // or when there is no target.
        IBizModelDim dim = origin.getBizModelDim(fieldId);
        return dim != null || target == null ? dim : target.getBizModelDim(fieldId);
    }

    /** The value of a target field: a fixed member, a field of the source or of the factor, else the source's same field. */
    private Object targetValue(String column, Map<String, Object> source, Map<String, Object> factor) {
        List<ShareRuleTargetStoragePageVo> storages = pageVo.getShareRuleTargetPageVo() == null ? null : pageVo.getShareRuleTargetPageVo().getShareRuleStoragePageVoList();
        IBizModelDim dim = target == null ? null : target.getBizModelDim(column);
        // Columns that aren't target dimensions, such as raw columns, go straight to the fallback
        // at the end. Otherwise only the first storage entry for this dimension with a value
        // decides.
        if (storages != null && dim != null) {
            for (ShareRuleTargetStoragePageVo s : storages) {
                ShareRuleTargetValueVo value = s.getMemberValueValue();
                if (!Objects.equals(s.getFieldId(), dim.getId()) || value == null) {
                    continue;
                }
                if (ShareRuleSourceEnum.TARGET.getCode().equals(value.getSource())) {
                    Set<String> members = members(value.getMemberValueValue());
                    return members.isEmpty() ? null : members.iterator().next();
                }
                String setting = value.getImportSettingValue();
                // Takes the text after the last dot, so "a.b.c" gives c and text without a dot is
                // used whole; with no setting, the column name is used.
                String field = setting == null ? column : setting.substring(setting.lastIndexOf('.') + 1);
                if (ShareRuleSourceEnum.FACTOR.getCode().equals(value.getSource())) {
                    return factor.get(field);
                }
                // Any source other than TARGET and FACTOR, including null, reads the source row; a
                // key that isn't there gives null.
                return source.get(field);
            }
        }
        // The fallback prefers the source row whenever it has the key, even with a null value, and
        // otherwise reads the factor row.
        return source.containsKey(column) ? source.get(column) : factor.get(column);
    }

    private static BigDecimal toDecimal(Object v) {
        // Null and empty text count as zero. Any other non-BigDecimal goes through its string
        // form, so "12.5" and 12 both convert, and non-numeric text throws NumberFormatException.
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v));
    }

    private DataSet toDataSet(List<String> columns, List<Map<String, Object>> rows) {
        // Each column's type comes from its first non-null value across the rows, and stays
        // AnyType when all values are null.
        DataType[] types = new DataType[columns.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = DataType.AnyType;
            for (Map<String, Object> r : rows) {
                if (r.get(columns.get(i)) != null) {
                    types[i] = DataType.of(r.get(columns.get(i)));
                    break;
                }
            }
        }
        List<Object[]> values = new ArrayList<>();
        // Values are laid out in column order; a key missing from a row gives null in that cell.
        for (Map<String, Object> r : rows) {
            Object[] v = new Object[columns.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = r.get(columns.get(i));
            }
            values.add(v);
        }
        // In debug mode the Algo name carries a ".debug" suffix, so debug datasets are created
        // under a different name from normal runs.
        return Algo.create(getClass().getName() + (debug ? ".debug" : "")).createDataSet(values, new RowMeta(columns.toArray(new String[0]), types));
    }
}
