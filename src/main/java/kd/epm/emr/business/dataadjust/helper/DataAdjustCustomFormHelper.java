/*
 * Maps a model and business model pair to the entity name of its bill rows, computed once per JVM
 * and kept until clearRouteBeanCache removes it.
 */
package kd.epm.emr.business.dataadjust.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;

/** The entities a business model's data adjust bills keep their rows in ("emr_dadj_" + business model number), and the local cache of the route forms. */
public class DataAdjustCustomFormHelper {
    /**
     * Keyed by "modelId_bizModelId". It is static and concurrent, so every caller in the JVM
     * shares one name per pair.
     */
    private static final Map<String, String> ROUTE_CACHE = new ConcurrentHashMap<>();

    private DataAdjustCustomFormHelper() {
    }

    public static String getEntryFormNum(Long modelId, Long bizModelId) {
        // computeIfAbsent runs the lookup only on the first call for a key; a renamed business
        // model keeps its old entity name until the entry is cleared.
        return ROUTE_CACHE.computeIfAbsent(modelId + "_" + bizModelId, k -> {
            BizModelBean bizModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
            // The business model number is lower-cased; when the model cache has no such business
            // model, its id is used, so id 42 gives "emr_dadj_42".
            return "emr_dadj_" + (bizModel == null ? String.valueOf(bizModelId) : bizModel.getNumber().toLowerCase(java.util.Locale.ENGLISH));
        });
    }

    /** Makes sure the bill row entity of the business model is known (the store creates entities on first use). */
    public static String initCustomizedFormAndTable(Long modelId, Long bizModelId) {
        return getEntryFormNum(modelId, bizModelId);
    }

    public static void clearRouteBeanCache(Long modelId, Long bizModelId) {
        ROUTE_CACHE.remove(modelId + "_" + bizModelId);
    }
}
