/*
 * Gathers the server-side work behind share factor pages. This covers: mapping factor fields to
 * grid column keys, building field descriptions from a business model, finding share rules whose
 * logic expressions point at a factor, changing status and deleting factors while protecting
 * referenced ones, saving a factor's header and rows, and summing and filtering data. The keys
 * made by getSignByNumber and getDimValueId are how grid rows are read back in
 * staticEntryData2VOList, so they must match the page's controls. References are found by parsing
 * each config-share rule's segment expression JSON, and both updateFactorStatus and
 * deleteShareFactor rely on that.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

/** Share factor services: the field descriptions and control keys of a factor's value grid. */
public class ShareFactorHelper {

    /** The control key of a factor field's column ("Entity" gives "sf_entity"). */
    public static String getSignByNumber(String number) {
        // Locale.ENGLISH keeps lower-casing independent of the server's default locale; under a
        // Turkish locale, for example, "I" would not become "i".
        return "sf_" + number.toLowerCase(Locale.ENGLISH);
    }

    /** The field number of a column key made by getSignByNumber. */
    public static String getNumberBySign(String sign) {
        // Strips only a leading "sf_" and returns any other key unchanged. Case lost in
        // getSignByNumber is not restored.
        return sign.startsWith("sf_") ? sign.substring(3) : sign;
    }

    /** The key of the hidden column that keeps the member id of a dimension field ("entity" gives "sf_entity_id"). */
    public static String getDimValueId(String number) {
        return getSignByNumber(number) + "_id";
    }

    /** The fields of the business model with the given ids, in the given order (unknown ids are left out). */
    public static List<FieldInfo> buildFields(Long modelId, Long bizModelId, Collection<Long> fieldIds) {
        List<FieldInfo> fields = new ArrayList<>();
        BizModelBean bizModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        // A missing business model or a null id list gives an empty list instead of an error.
        if (bizModel == null || fieldIds == null) {
            return fields;
        }
        for (Long id : fieldIds) {
            // Null ids, and ids the business model does not know, are skipped.
            IBizModelDim dim = id == null ? null : bizModel.getBizModelDim(id);
            if (dim != null) {
                // A field without a dimension gets dimension id 0, which the import handler and
                // staticEntryData2VOList treat as a plain, non-member column. A null mustInput
                // counts as false.
                fields.add(new FieldInfo(dim.getId(), dim.getDimensionId() == null ? 0L : dim.getDimensionId(), dim.getNumber(), dim.getName(),
                        dim.getDataType(), Boolean.TRUE.equals(dim.getMustInput()), false));
            }
        }
        return fields;
    }

    // ---- factor rows, references by share rules, status and delete (share factor pages) ----

    public static final String FACTOR_ENTITY = "emr_sharefactor_entity";
    private static final String RULE_ENTITY = "emr_rule_entity";
    /**
     * Field number of a static grid's value column; its column key is "sf_xhgbsharefactor_val".
     */
    private static final String VALUE_NUMBER = "xhgbsharefactor_val";

    /** A share rule logic that uses a factor: the rule's id and number and the logic's name. */
    public static class ReferencedRuleInfo {
        private final Long ruleId;
        private final String ruleNumber;
        private final String logicName;

        public ReferencedRuleInfo(Long ruleId, String ruleNumber, String logicName) {
            this.ruleId = ruleId;
            this.ruleNumber = ruleNumber;
            this.logicName = logicName;
        }

        public Long getRuleId() {
            return ruleId;
        }

        public String getRuleNumber() {
            return ruleNumber;
        }

        public String getLogicName() {
            return logicName;
        }
    }

    /** The factor id a rule logic row (query row of emr_rule_entity with its segment expression) uses, or null. */
    private static Long factorIdOf(kd.bos.dataentity.entity.DynamicObject logicRow) {
        String expr = logicRow.getString("entryentity.segment_expression");
        // Only text that starts like a JSON object is parsed. Null or any other text means the
        // logic uses no factor.
        if (expr == null || !expr.trim().startsWith("{")) {
            return null;
        }
        com.alibaba.fastjson.JSONObject factor = com.alibaba.fastjson.JSON.parseObject(expr).getJSONObject("shareRuleFactorPageVO");
        // Gives null when the JSON has no shareRuleFactorPageVO object or that object has no
        // shareFactorId.
        return factor == null ? null : factor.getLong("shareFactorId");
    }

    /** The rule logic rows (id, number, name of the rule, logic name and expression) that use one of the factors. */
    public static List<kd.bos.dataentity.entity.DynamicObject> getReferencedRules(List<Long> factorIds) {
        List<kd.bos.dataentity.entity.DynamicObject> rules = new ArrayList<>();
        if (factorIds == null || factorIds.isEmpty()) {
            return rules;
        }
        // Every config-share rule row is queried and filtered in memory, because the factor id
        // sits inside the expression text and is not a column that this filter can match.
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(RULE_ENTITY,
                "id,number,name,entryentity.segment_name,entryentity.segment_expression",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("ruletype", "=", kd.epm.epbs.common.enums.RuleTypeEnum.CONFIG_SHARE.getValue())})) {
            Long factorId = factorIdOf(row);
            if (factorId != null && factorIds.contains(factorId)) {
                rules.add(row);
            }
        }
        return rules;
    }

    /** The referencing rules grouped by the factor they use. */
    public static java.util.Map<Long, List<kd.bos.dataentity.entity.DynamicObject>> tranReferencedRuleMap(List<kd.bos.dataentity.entity.DynamicObject> rules) {
        // LinkedHashMap keeps the order in which factors first appear. A row whose factor id
        // cannot be read is grouped under the null key.
        java.util.Map<Long, List<kd.bos.dataentity.entity.DynamicObject>> map = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject rule : rules) {
            List<kd.bos.dataentity.entity.DynamicObject> list = map.computeIfAbsent(factorIdOf(rule), k -> new ArrayList<>());
            // A rule with several logics on the same factor is kept once per factor, compared by
            // rule id.
            if (list.stream().noneMatch(r -> r.getLong("id") == rule.getLong("id"))) {
                list.add(rule);
            }
        }
        return map;
    }

    /** The numbers of the referencing rules, each once, joined by commas. */
    public static String getReferenceRulesName(List<kd.bos.dataentity.entity.DynamicObject> rules) {
        // A rule with several referencing logics is named once, for example "R01,R02" rather than
        // "R01,R01,R02".
        return rules.stream().map(r -> r.getString("number")).distinct().collect(java.util.stream.Collectors.joining(","));
    }

    /** The rules and logics that use the factor. */
    public static List<ReferencedRuleInfo> getReferencedRulesWithLogic(Long factorId) {
        List<ReferencedRuleInfo> infos = new ArrayList<>();
        // One entry per logic, so a rule with two logics on the factor appears twice, each with
        // its own logic name.
        for (kd.bos.dataentity.entity.DynamicObject row : getReferencedRules(java.util.Collections.singletonList(factorId))) {
            infos.add(new ReferencedRuleInfo(row.getLong("id"), row.getString("number"), row.getString("entryentity.segment_name")));
        }
        return infos;
    }

    /** Sets the status of the factors; on disabling, factors used by rules keep theirs and those rules are returned. */
    public static List<kd.bos.dataentity.entity.DynamicObject> updateFactorStatus(List<Long> factorIds, String status) {
        // References are looked up only when disabling. Any other status is applied to every
        // factor given.
        List<kd.bos.dataentity.entity.DynamicObject> refs = kd.epm.epbs.common.enums.status.StatusEnum.DISABLE.getCode().equals(status)
                ? getReferencedRules(factorIds) : new ArrayList<>();
        // Ids of the factors that at least one rule uses.
        java.util.Set<Long> blocked = tranReferencedRuleMap(refs).keySet();
        kd.bos.dataentity.entity.DynamicObject[] factors = kd.bos.servicehelper.BusinessDataServiceHelper.load(FACTOR_ENTITY, "id,status,modifier,modifytime",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", factorIds)});
        List<kd.bos.dataentity.entity.DynamicObject> changed = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject factor : factors) {
            // Example: disabling factors 1 and 2 while a rule uses 2 saves only factor 1, and
            // returns that rule's rows so the caller can name it.
            if (!blocked.contains(factor.getLong("id"))) {
                factor.set("status", status);
                factor.set("modifier", kd.bos.context.RequestContext.get().getCurrUserId());
                factor.set("modifytime", new java.util.Date());
                changed.add(factor);
            }
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
        return refs;
    }

    /** Deletes the factors no rule uses; returns the rules that keep the others. */
    public static List<kd.bos.dataentity.entity.DynamicObject> deleteShareFactor(List<Long> factorIds) {
        List<kd.bos.dataentity.entity.DynamicObject> refs = getReferencedRules(factorIds);
        // Works on a copy so the caller's list is left unchanged.
        List<Long> free = new ArrayList<>(factorIds);
        free.removeAll(tranReferencedRuleMap(refs).keySet());
        // The delete call is skipped when every factor is referenced.
        if (!free.isEmpty()) {
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete(FACTOR_ENTITY,
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", free)});
        }
        return refs;
    }

    /** The names of the business model fields with the given ids, joined by commas. */
    public static String getDimFieldsName(Long modelId, Long bizModelId, List<Long> dimFieldIds) {
        // Names follow the order of the ids; unknown ids are left out.
        return buildFields(modelId, bizModelId, dimFieldIds).stream().map(FieldInfo::getName).collect(java.util.stream.Collectors.joining(","));
    }

    /** The fields a stored factor was defined on, in their entry order. */
    public static List<FieldInfo> getFieldsByFactorId(Long factorId) {
        kd.bos.dataentity.entity.DynamicObject factor = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(FACTOR_ENTITY,
                "id,model.id,bizmodel.id,emr_sharefactor_dimfield.beanid", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", factorId)});
        if (factor == null) {
            return new ArrayList<>();
        }
        List<Long> ids = new ArrayList<>();
        // Each dimfield entry's beanid is a business model field id, so the entry order decides
        // the field order.
        factor.getDynamicObjectCollection("emr_sharefactor_dimfield").forEach(d -> ids.add(d.getLong("beanid")));
        return buildFields(factor.getLong("model.id"), factor.getLong("bizmodel.id"), ids);
    }

    /** The rows of a static factor grid (columns made by getSignByNumber / getDimValueId) as stored rows. */
    public static List<kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO> staticEntryData2VOList(
            Long modelId, kd.bos.dataentity.entity.DynamicObjectCollection entry, List<FieldInfo> fields) {
        List<kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO> list = new ArrayList<>();
        if (entry == null) {
            return list;
        }
        for (kd.bos.dataentity.entity.DynamicObject row : entry) {
            kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO vo = new kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO();
            // The value is normalised through BigDecimal, so 1E+3 is stored as "1000". A missing
            // value stays null.
            Object value = row.get(getSignByNumber(VALUE_NUMBER));
            vo.setValue(value == null ? null : new java.math.BigDecimal(value.toString()).toPlainString());
            for (FieldInfo field : fields) {
                // The value column is taken from its own key above, not as a field column.
                if (VALUE_NUMBER.equals(field.getNumber())) {
                    continue;
                }
                // Keys are "sf_" plus the lower-case number, so a field numbered "Entity" is read
                // from sf_entity and its member id from sf_entity_id.
                Object val = row.get(getSignByNumber(field.getLowerCaseNumber()));
                Long memberId = null;
                if (field.getDimId() != null && field.getDimId() != 0L) {
                    Object id = row.get(getDimValueId(field.getLowerCaseNumber()));
                    // A missing or empty hidden id gives a null member id; other text must parse
                    // as a long.
                    memberId = id == null || id.toString().isEmpty() ? null : Long.valueOf(id.toString());
                    // Display text "number|name" is cut down to the number, the same form the
                    // import stores.
                    if (val != null && val.toString().contains("|")) {
                        val = val.toString().substring(0, val.toString().indexOf('|'));
                    }
                }
                // Dates are formatted as "yyyy-MM-dd HH:mm:ss" text before serialising. The column
                // keeps the field's original number, not the lower-case key.
                vo.getColDataList().add(new kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO.ColData(
                        field.getNumber(), val instanceof java.util.Date ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) val) : val, memberId));
            }
            list.add(vo);
        }
        return list;
    }

    /** Stores a new factor from the page's values (see write); returns its id. */
    public static Long doSave(kd.bos.dataentity.entity.DynamicObjectCollection entry, java.util.Map<String, Object> data) {
        kd.bos.dataentity.entity.DynamicObject factor = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(FACTOR_ENTITY);
        // The id is assigned here, before write saves the object, so it can be returned
        // afterwards.
        factor.set("id", kd.bos.db.DB.genGlobalLongId());
        factor.set("status", kd.epm.epbs.common.enums.status.StatusEnum.ENABLE.getCode());
        factor.set("creator", kd.bos.context.RequestContext.get().getCurrUserId());
        factor.set("createtime", new java.util.Date());
        write(factor, entry, data);
        return factor.getLong("id");
    }

    /** Updates a stored factor from the page's values. */
    public static void doUpdate(Long factorId, kd.bos.dataentity.entity.DynamicObjectCollection entry, java.util.Map<String, Object> data) {
        kd.bos.dataentity.entity.DynamicObject factor = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(factorId, FACTOR_ENTITY);
        if (factor == null) {
            throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString("分摊因子不存在或已被删除。", "ShareFactorHelper_0", "epm-emr-business"));
        }
        write(factor, entry, data);
    }

    /**
     * Writes the page's values (number, name, model, domain, bizmodel, type, field, fields chosen as
     * beanIdStr, and the type's own values) and the rows: a static factor keeps its grid rows as
     * JSON in "factor", an amortize factor its ratios in amortizeratioentity.
     */
    private static void write(kd.bos.dataentity.entity.DynamicObject factor, kd.bos.dataentity.entity.DynamicObjectCollection entry, java.util.Map<String, Object> data) {
        // Only keys present in data are written, so on update any absent key keeps its stored
        // value. DynamicObject values (base data references) are stored by their primary key.
        for (String key : new String[]{"number", "name", "model", "domain", "bizmodel", "type", "field", "maxcount", "valuetype", "datarange",
                "amortizemethod", "isspecstart", "perioddimid", "amortizenum", "specmethod", "amortizeinputtype", "amortizemetricnumber"}) {
            if (data.containsKey(key)) {
                Object v = data.get(key);
                factor.set(key, v instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue() : v);
            }
        }
        // The page's start period is kept in periodmemberid.
        if (data.containsKey("startperiod")) {
            factor.set("periodmemberid", data.get("startperiod"));
        }
        List<Long> beanIds = new ArrayList<>();
        Object beanIdStr = data.get("beanIdStr");
        // beanIdStr is a JSON array of business model field ids, for example "[101,102]"; a blank
        // value clears the field list.
        if (beanIdStr != null && !beanIdStr.toString().trim().isEmpty()) {
            beanIds = com.alibaba.fastjson.JSON.parseArray(beanIdStr.toString(), Long.class);
        }
        kd.bos.dataentity.entity.DynamicObjectCollection dimFields = factor.getDynamicObjectCollection("emr_sharefactor_dimfield");
        // The field entries are rebuilt on every save, so the order in beanIdStr is the order
        // getFieldsByFactorId later returns.
        dimFields.clear();
        for (Long beanId : beanIds) {
            dimFields.addNew().set("beanid", beanId);
        }
        // If the type is null this gives "null", which matches neither type, so only the header
        // and the field entries are written.
        String type = String.valueOf(data.get("type"));
        if (kd.epm.emr.business.enums.ShareFactorTypeEnum.STATIC.getCode().equals(type)) {
            Long modelId = toLong(data.get("model"));
            // The grid is decoded with the same field ids just stored, so the JSON rows line up
            // with the factor's field list.
            List<FieldInfo> fields = buildFields(modelId, toLong(data.get("bizmodel")), beanIds);
            factor.set("factor", com.alibaba.fastjson.JSON.toJSONString(staticEntryData2VOList(modelId, entry, fields)));
        } else if (kd.epm.emr.business.enums.ShareFactorTypeEnum.AMORTIZE.getCode().equals(type)) {
            kd.bos.dataentity.entity.DynamicObjectCollection ratios = factor.getDynamicObjectCollection("amortizeratioentity");
            ratios.clear();
            // Ratio entries are also rebuilt from scratch, one per page row.
            for (kd.bos.dataentity.entity.DynamicObject row : entry) {
                ratios.addNew().set("ratio", row.get("ratio"));
            }
        }
        factor.set("modifier", kd.bos.context.RequestContext.get().getCurrUserId());
        factor.set("modifytime", new java.util.Date());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{factor});
    }

    private static Long toLong(Object v) {
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            v = ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
        }
        // Null or empty gives 0; non-numeric text throws NumberFormatException.
        return v == null || v.toString().isEmpty() ? 0L : Long.valueOf(v.toString());
    }

    /** The metric summed per group (the group fields' values joined by "|"), in first-seen order. */
    public static java.util.LinkedHashMap<String, java.math.BigDecimal> accumulateTotal(kd.epm.epbs.business.mservice.BizResultDataSet dataSet,
            List<String> groupBy, String metricNumber) {
        java.util.LinkedHashMap<String, java.math.BigDecimal> totals = new java.util.LinkedHashMap<>();
        if (dataSet == null) {
            return totals;
        }
        for (Object[] row : dataSet.getRows()) {
            // The group key joins values with "|" and writes nulls as empty. For example, groupBy
            // ["entity","account"] with values E1 and null gives "E1|".
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < groupBy.size(); i++) {
                Object v = dataSet.getValue(row, groupBy.get(i));
                key.append(i == 0 ? "" : "|").append(v == null ? "" : v);
            }
            Object m = dataSet.getValue(row, metricNumber);
            // A missing or empty metric counts as 0. Rows with the same key are added together, so
            // 10 and 5 give 15.
            java.math.BigDecimal value = m == null || m.toString().isEmpty() ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(m.toString());
            totals.merge(key.toString(), value, java.math.BigDecimal::add);
        }
        return totals;
    }

    /** The filters of a data range (a JSON list of scope dimensions, as the edit page keeps it): per field its members in, its excepted members not in. */
    public static List<kd.bos.orm.query.QFilter> buildDataRangeQFilters(String dataRangeJson, BizModelBean bizModel, boolean isMultiModel) {
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>();
        // Blank JSON gives no filters at all.
        List<kd.epm.epbs.business.rules.models.RuleScopeDim> dims = dataRangeJson == null || dataRangeJson.trim().isEmpty() ? null
                : com.alibaba.fastjson.JSON.parseArray(dataRangeJson, kd.epm.epbs.business.rules.models.RuleScopeDim.class);
        if (dims == null) {
            return filters;
        }
        for (kd.epm.epbs.business.rules.models.RuleScopeDim dim : dims) {
            // The field number is preferred over the dimension number; a scope with neither is
            // skipped.
            String field = dim.getFieldNumber() != null ? dim.getFieldNumber() : dim.getNumber();
            if (field == null) {
                continue;
            }
            // a dimension number names the business model field of that dimension
            for (IBizModelDim f : bizModel.getBizModelDimCollection()) {
                if (f.getDimensionBean() != null && field.equalsIgnoreCase(f.getDimensionBean().getNumber())) {
                    field = f.getNumber();
                    break;
                }
            }
            // Members become an "in" filter and excepts a "not in" filter on the same field. Both
            // are added when both are present, and the caller receives them as separate filters.
            if (dim.getMembers() != null && !dim.getMembers().isEmpty()) {
                filters.add(new kd.bos.orm.query.QFilter(field, "in", dim.getMembers().stream().map(kd.epm.epbs.business.rules.models.RuleMember::getNumber).collect(java.util.stream.Collectors.toList())));
            }
            if (dim.getExcepts() != null && !dim.getExcepts().isEmpty()) {
                filters.add(new kd.bos.orm.query.QFilter(field, "not in", dim.getExcepts().stream().map(kd.epm.epbs.business.rules.models.RuleMember::getNumber).collect(java.util.stream.Collectors.toList())));
            }
        }
        return filters;
    }
}
