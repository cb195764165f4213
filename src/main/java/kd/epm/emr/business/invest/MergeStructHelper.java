/*
 * Reads a table of parent and child organisation numbers to their merge flag for one combination
 * of model, entity dimension, view group, scenario, year and period, and caches it. It reuses
 * MergeDataSetHelper's key and filter, so the same six ids select the same combination in both
 * stores.
 */
package kd.epm.emr.business.invest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Whether each child joins its parent's merge (emr_mergestructinfo), per model, entity dimension,
 * view group, scenario, year and period; read through a cache.
 */
public class MergeStructHelper {

    public static final String ENTITY = "emr_mergestructinfo";
    /**
     * Holds one table per combination. A table stays cached until clearMergeStructInfoSettingCache
     * runs for the same ids, and all callers share the cached table.
     */
    private static final Map<String, Table<String, String, Boolean>> CACHE = new ConcurrentHashMap<>();

    private MergeStructHelper() {
    }

    /** Parent number, child number, whether the child is merged. */
    public static Table<String, String, Boolean> getMergeStructInfoSetting(Long modelId, Long entityDimId, Long viewGroupId,
                                                                           Long scenarioId, Long yearId, Long periodId) {
        return CACHE.computeIfAbsent(MergeDataSetHelper.key(modelId, entityDimId, viewGroupId, scenarioId, yearId, periodId), k -> {
            Table<String, String, Boolean> table = HashBasedTable.create();
            for (DynamicObject row : QueryServiceHelper.query(ENTITY, "entitypnum,entitynumber,ismerge",
                    MergeDataSetHelper.filter(modelId, entityDimId, viewGroupId, scenarioId, yearId, periodId).toArray())) {
                // Table.put replaces an existing value, so for a repeated parent and child pair
                // the last row read wins.
                table.put(row.getString("entitypnum"), row.getString("entitynumber"), row.getBoolean("ismerge"));
            }
            return table;
        });
    }

    public static void clearMergeStructInfoSettingCache(Long modelId, Long entityDimId, Long viewGroupId, Long scenarioId,
                                                        Long yearId, Long periodId) {
        CACHE.remove(MergeDataSetHelper.key(modelId, entityDimId, viewGroupId, scenarioId, yearId, periodId));
    }
}
