package kd.epm.emr.business.serviceHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Queries the data rows of a business model (its data entity): the filters pick the rows, the
 * selects (with SUM, COUNT, MAX or MIN) are computed per group of the group fields, and at most
 * "top" groups come back.
 */
public class EmrModelQueryServiceHelper {

    private EmrModelQueryServiceHelper() {
    }

    public static BizDataModelResponse query(BizDataModelRequest request) {
        BizModelBean bizModel = EpbsModelCacheHelper.get(request.getModelId()).getBizModelById(request.getBizModelId());
        if (bizModel == null) {
            return new BizDataModelResponse(false, "The business model does not exist.", null, request.getPager());
        }
        String entity = bizModel.getDynFormId() == null ? bizModel.getNumber() : bizModel.getDynFormId();
        List<BizDataModelRequest.SelectField> selects = request.getSelects();
        List<String> columns = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        for (BizDataModelRequest.SelectField select : selects) {
            columns.add(select.getAlias() == null ? select.getName() : select.getAlias());
            if (!fields.contains(select.getName())) {
                fields.add(select.getName());
            }
        }
        List<String> group = request.getGroup() == null || request.getGroup().isEmpty() ? new ArrayList<>()
                : Arrays.asList(request.getGroup().split(","));
        for (String g : group) {
            if (!fields.contains(g)) {
                fields.add(g);
            }
        }
        List<QFilter> filters = request.getFilters();
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        int n = 0;
        for (DynamicObject row : QueryServiceHelper.query(entity, String.join(",", fields),
                filters == null ? null : filters.toArray(new QFilter[0]))) {
            List<Object> key = new ArrayList<>();
            for (String g : group) {
                key.add(row.get(g));
            }
            if (group.isEmpty()) {
                key.add(n++);
            }
            Object[] values = groups.get(key);
            if (values == null) {
                if (request.getTop() > 0 && groups.size() >= request.getTop()) {
                    continue;
                }
                values = new Object[selects.size()];
                groups.put(key, values);
            }
            for (int i = 0; i < selects.size(); i++) {
                values[i] = aggregate(selects.get(i).getFunc(), values[i], row.get(selects.get(i).getName()));
            }
        }
        BizResultDataSet result = new BizResultDataSet(columns);
        result.getRows().addAll(groups.values());
        request.getPager().setTotal(groups.size());
        return new BizDataModelResponse(true, "", result, request.getPager());
    }

    /** Ends a query session; a query here reads the rows at once and holds nothing open, so there is nothing to release. */
    public static void close(String sessionKey) {
    }

    private static Object aggregate(String func, Object acc, Object value) {
        if (func == null || func.isEmpty()) {
            return value;
        }
        switch (func.toUpperCase()) {
            case "COUNT":
                return (acc == null ? 0L : (Long) acc) + (value == null ? 0L : 1L);
            case "MAX":
                return acc == null || value != null && compare(value, acc) > 0 ? value : acc;
            case "MIN":
                return acc == null || value != null && compare(value, acc) < 0 ? value : acc;
            default:
                return (acc == null ? BigDecimal.ZERO : decimal(acc)).add(value == null ? BigDecimal.ZERO : decimal(value));
        }
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return decimal(a).compareTo(decimal(b));
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static BigDecimal decimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value));
    }
}
