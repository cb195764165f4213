/*
 * Stores and reads which merge data source each organisation number uses, for one combination of
 * six ids. saveMergeDataSet deletes and rewrites the rows of the given numbers, then drops the
 * cached map. getMergeDataSet loads all rows of the combination once and serves the cached map
 * afterwards. filter and key are shared with MergeStructHelper, so both caches key the same way.
 */
package kd.epm.emr.business.invest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The merge data source of each organisation of a merge structure (emr_mergesetentity), per
 * model, entity dimension, view group, scenario, year and period; read through a cache.
 */
public class MergeDataSetHelper {

    public static final String ENTITY = "emr_mergesetentity";
    /**
     * Keyed by key() over the six ids; the value maps are handed to callers as they are, so a
     * change made by a caller shows in the cache.
     */
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    private MergeDataSetHelper() {
    }

    /** Replaces the sources of the given organisation numbers (number to merge data source). */
    public static void saveMergeDataSet(Long modelId, Long entityDimId, Long viewGroupId, Long scenarioId, Long yearId,
                                        Long periodId, Map<String, String> sources) {
        QFilter filter = filter(modelId, entityDimId, viewGroupId, scenarioId, yearId, periodId);
        // Only rows of the given numbers are deleted; rows of other organisations in the same
        // combination stay.
        filter.and("entitynumber", "in", new ArrayList<>(sources.keySet()));
        // Deleting before saving leaves one row per number, even when a row was already stored.
        DeleteServiceHelper.delete(ENTITY, filter.toArray());
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<String, String> entry : sources.entrySet()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("model", modelId);
            row.set("entitydim", entityDimId);
            row.set("viewgroup", viewGroupId);
            row.set("scenario", scenarioId);
            row.set("year", yearId);
            row.set("period", periodId);
            row.set("entitynumber", entry.getKey());
            row.set("mergedatasource", entry.getValue());
            row.set("modifier", RequestContext.get().getCurrUserId());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // This must follow the save; otherwise readers keep serving the map loaded before it.
        resetMergeDataSetCache(modelId, entityDimId, viewGroupId, scenarioId, yearId, periodId);
    }

    /** The stored sources, organisation number to merge data source. */
    public static Map<String, String> getMergeDataSet(Long modelId, Long entityDimId, Long viewGroupId, Long scenarioId,
                                                      Long yearId, Long periodId) {
        // The first read of a combination queries its rows; later reads return the same map until
        // resetMergeDataSetCache removes it.
        return CACHE.computeIfAbsent(key(modelId, entityDimId, viewGroupId, scenarioId, yearId, periodId), k -> {
            Map<String, String> map = new ConcurrentHashMap<>();
            for (DynamicObject row : QueryServiceHelper.query(ENTITY, "entitynumber,mergedatasource",
                    filter(modelId, entityDimId, viewGroupId, scenarioId, yearId, periodId).toArray())) {
                // putIfAbsent keeps the first row of a duplicated number; String.valueOf turns a
                // null source into the text "null", because ConcurrentHashMap takes no null
                // values.
                map.putIfAbsent(row.getString("entitynumber"), String.valueOf(row.getString("mergedatasource")));
            }
            return map;
        });
    }

    public static void resetMergeDataSetCache(Long modelId, Long entityDimId, Long viewGroupId, Long scenarioId, Long yearId,
                                              Long periodId) {
        CACHE.remove(key(modelId, entityDimId, viewGroupId, scenarioId, yearId, periodId));
    }

    /**
     * All six ids must match; MergeStructHelper uses the same filter on its own entity.
     */
    static QFilter filter(Long modelId, Long entityDimId, Long viewGroupId, Long scenarioId, Long yearId, Long periodId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("entitydim", "=", entityDimId);
        filter.and("viewgroup", "=", viewGroupId);
        filter.and("scenario", "=", scenarioId);
        filter.and("year", "=", yearId);
        filter.and("period", "=", periodId);
        return filter;
    }

    /**
     * Each part is followed by '|', e.g. ids 1 to 6 give "1|2|3|4|5|6|"; a null id appears as
     * "null".
     */
    static String key(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part).append('|');
        }
        return sb.toString();
    }
}
