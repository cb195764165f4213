/*
 * Turns a serialized data flow into preview columns and rows, and lists the dimension variables a
 * rule can use. query parses the JSON content into UiData and gathers the checked fields of every
 * table node, grouped by source table. It builds one column per field, then queries each source
 * table once, with equality filters on fields whose number appears in the filter map. Each
 * returned row becomes an ordered JSON object keyed like its column. returnVariables reads the
 * domain's dimensions from the model cache and wraps each one as a Variable under the key
 * "dimension".
 */
package kd.epm.emr.business.rules.calcconfigrule.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.bean.epdm.IMVariableConfig;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.FlowNodeTypeEnum;
import kd.epm.epbs.common.integratedmode.IMColumn;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.integratedmode.UiDataModeEnum;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.Pair;

/** Runs the data flow of a configuration rule (its table nodes) over the stored data, e.g. for the preview. */
public class EmrConfigRuleService {
    private final long modelId;
    private final long domainId;

    private EmrConfigRuleService(long modelId, long domainId) {
        this.modelId = modelId;
        this.domainId = domainId;
    }

    public static EmrConfigRuleService of(long modelId, long domainId) {
        return new EmrConfigRuleService(modelId, domainId);
    }

    /**
     * The checked fields of the flow's table nodes as columns, and the rows of their tables whose
     * dimension fields hold the chosen members (filter: dimension number to (member id, number)).
     */
    public EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> query(long ruleId, String content, UiDataModeEnum mode,
                                                                           Map<String, Pair<Long, String>> filter, Map<String, Object> variables) {
        UiData data;
        // Malformed JSON is handled like an absent flow: the parse failure becomes null and leads
        // to the "no data flow" response below instead of an exception.
        try {
            data = JSON.parseObject(content, UiData.class);
        } catch (JSONException e) {
            data = null;
        }
        List<IMColumn> columns = new ArrayList<>();
        List<JSONObject> rows = new ArrayList<>();
        // Both lists go back empty here, so callers always get a non-null pair.
        if (data == null || data.getFlowNodes() == null) {
            return new EPDMDataResponse<>("no data flow", new Tuple<>(columns, rows));
        }
        // Insertion order is kept, so tables are queried, and their rows appended, in the order
        // their first field appears across the flow nodes.
        Map<String, List<TableField>> tables = new LinkedHashMap<>();
        for (FlowNodeSerialize node : data.getFlowNodes()) {
            if (node.getType() == FlowNodeTypeEnum.Table && node.getTable() != null && node.getTable().getTableFields() != null) {
                for (TableField field : node.getTable().getTableFields()) {
                    // Only an explicit false excludes a field, so a null checked flag counts as
                    // checked. Fields without a source table cannot be queried and are left out of
                    // both columns and rows.
                    if (Boolean.FALSE.equals(field.getChecked()) || field.getFromTable() == null) {
                        continue;
                    }
                    // Fields from different nodes that share a source table go into one list, so
                    // that table is read with a single query.
                    tables.computeIfAbsent(field.getFromTable(), k -> new ArrayList<>()).add(field);
                    IMColumn column = new IMColumn();
                    // A rename replaces the field number as the column key, and rows below make
                    // the same choice so each value lines up with its column; e.g. field "org"
                    // renamed "company" gives column "company" and rows keyed "company".
                    column.setNumber(field.getRename() != null ? field.getRename() : field.getNumber());
                    column.setName(field.getName());
                    column.setDataType(field.getDataType());
                    columns.add(column);
                }
            }
        }
        for (Map.Entry<String, List<TableField>> table : tables.entrySet()) {
            List<QFilter> filters = new ArrayList<>();
            for (TableField field : table.getValue()) {
                // The filter map is keyed by field number. With a null map, or no entry for any
                // field of the table, no condition is added and the whole table is read.
                Pair<Long, String> member = filter == null ? null : filter.get(field.getNumber());
                if (member != null) {
                    // The condition compares the field with the String part of the pair, not the
                    // Long part.
                    filters.add(new QFilter(field.getNumber(), "=", member.p2));
                }
            }
            // The select list always starts with id, followed by every field number of this table,
            // e.g. "id,org,amount".
            StringBuilder select = new StringBuilder("id");
            table.getValue().forEach(f -> select.append(',').append(f.getNumber()));
            for (DynamicObject row : QueryServiceHelper.query(table.getKey(), select.toString(), filters.toArray(new QFilter[0]))) {
                // Passing true makes the JSON object ordered, so its keys follow the table's field
                // order.
                JSONObject json = new JSONObject(true);
                for (TableField field : table.getValue()) {
                    // A row carries only its own table's fields. Rows of all tables share one
                    // list, so a row has no keys for other tables' columns.
                    json.put(field.getRename() != null ? field.getRename() : field.getNumber(), row.get(field.getNumber()));
                }
                rows.add(json);
            }
        }
        // The message is empty on success, even when no rows matched.
        return new EPDMDataResponse<>("", new Tuple<>(columns, rows));
    }

    /** The variables a configuration rule of the domain can use: one per dimension, under "dimension". */
    public static Map<String, List<IMVariableConfig>> returnVariables(long modelId, Long domainId) {
        Map<String, List<IMVariableConfig>> variables = new LinkedHashMap<>();
        List<IMVariableConfig> dims = new ArrayList<>();
        // A null domain id, or one for which the cache returns no domain, gives an empty dimension
        // list rather than an error.
        BizModelDomainBean domain = domainId == null ? null : EmrModelCacheHelper.get(modelId).getBizModelDomainById(domainId);
        if (domain != null) {
            for (Long dimId : domain.getDimensions()) {
                DimensionBean dim = EmrModelCacheHelper.get(modelId).getDimensionById(dimId);
                // Dimension ids with no cached dimension are skipped, so the list keeps the
                // resolvable dimensions in the domain's order.
                if (dim != null) {
                    dims.add(new Variable(dim.getNumber(), dim.getNameString()));
                }
            }
        }
        // The key is always present, possibly with an empty list.
        variables.put("dimension", dims);
        return variables;
    }

    /**
     * Immutable pair of dimension number and name, exposed through IMVariableConfig.
     */
    private static class Variable implements IMVariableConfig, java.io.Serializable {
        private final String number;
        private final String name;

        Variable(String number, String name) {
            this.number = number;
            this.name = name;
        }

        @Override
        public String getNumber() {
            return number;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
