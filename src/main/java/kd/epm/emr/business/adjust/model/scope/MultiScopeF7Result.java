/*
 * Collects the scopes picked in the multi-dimension range F7, one per dimension id, in the order
 * they were first added.
 */
package kd.epm.emr.business.adjust.model.scope;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** What the multi-dimension range F7 returns: the range picked per dimension. */
public class MultiScopeF7Result implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<Long, DimensionVersionScope> dimMemSelectRangeMap = new LinkedHashMap<>();

    public void addSelectRangeScope(DimensionVersionScope scope) {
        // A second scope for the same dimension replaces the first but keeps the first one's
        // position in the map.
        dimMemSelectRangeMap.put(scope.getDimId(), scope);
    }

    public Map<Long, DimensionVersionScope> getDimMemSelectRangeMap() {
        return dimMemSelectRangeMap;
    }
}
