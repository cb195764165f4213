/*
 * Carries the settings an exchange rate import needs, all fixed at construction: a model cache,
 * the business model (domain) id, a map of filter field codes to member ids, and the rate scheme
 * id. Every field is final and is only read through getters, and the filter map is never null.
 */
package kd.epm.emr.business.exchangerate;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.business.model.view.context.ImportContext;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/** What an exchange rate import writes to: the model, business model, scheme and the filter members of the page. */
public class ExchangeRateImportContext extends ImportContext {

    private final EpbsModelCache modelCache;
    private final Long domainId;
    private final Map<String, Long> filterMap;
    private final Long rateSchemeId;

    public ExchangeRateImportContext(EpbsModelCache modelCache, Long domainId, Map<String, Long> filterMap, Long rateSchemeId) {
        this.modelCache = modelCache;
        this.domainId = domainId;
        // A null map becomes an empty HashMap, so readers can iterate it without a null check. A
        // given map is kept as passed, not copied.
        this.filterMap = filterMap == null ? new HashMap<>() : filterMap;
        this.rateSchemeId = rateSchemeId;
    }

    public EpbsModelCache getModelCache() {
        return modelCache;
    }

    public Long getDomainId() {
        return domainId;
    }

    public Map<String, Long> getFilterMap() {
        return filterMap;
    }

    public Long getRateSchemeId() {
        return rateSchemeId;
    }
}
