/*
 * Holds the page's dimension layout in two insertion-ordered collections. Common dimensions are
 * mapped to their member, and spread dimensions are kept as a set. setCommonDim and addSpreadDim
 * move a dimension between the two, so one id is never in both through these methods.
 */
package kd.epm.emr.business.adjust.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.common.adjust.model.scheme.AdjustCatalogScheme;

/** The layout an adjustment page runs with: common dimensions (with their member) and spread dimensions, in order. */
public class AdjustRunningTimePageLayout implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<Long, Long> commonDimMemMap = new LinkedHashMap<>();
    private final Set<Long> spreadDimMemSet = new LinkedHashSet<>();

    public AdjustRunningTimePageLayout() {
    }

    /** The catalog's designed layout (a blank member becomes 0). */
    public AdjustRunningTimePageLayout(AdjustCatalogScheme scheme) {
        // Member text is trimmed and parsed, while null or blank text gives 0. For example, " 7 "
        // gives 7 and "" gives 0. Text that is not numeric throws NumberFormatException.
        scheme.getCommonDimMemMap().forEach((dim, mem) -> commonDimMemMap.put(dim, mem == null || mem.trim().isEmpty() ? 0L : Long.valueOf(mem.trim())));
        spreadDimMemSet.addAll(scheme.getSpreadDimMemSet());
    }

    public Map<Long, Long> getCommonDimMemMap() { return commonDimMemMap; }
    public Set<Long> getCommonDimMemSet() { return commonDimMemMap.keySet(); }
    public Long getCommonDimMemVal(Long dimId) { return commonDimMemMap.get(dimId); }
    public Set<Long> getSpreadDimMemSet() { return spreadDimMemSet; }

    public void setCommonDim(Long dimId, Long memberId) {
        // The dimension is removed from the spread set first, so making it common also takes it
        // out of the spread columns.
        spreadDimMemSet.remove(dimId);
        // A null member is stored as 0, so getCommonDimMemVal returns null only for dimensions
        // that are not common.
        commonDimMemMap.put(dimId, memberId == null ? 0L : memberId);
    }

    public void addSpreadDim(Long dimId) {
        // Dropping the common entry first means the dimension loses its fixed member when it
        // becomes a spread column.
        commonDimMemMap.remove(dimId);
        spreadDimMemSet.add(dimId);
    }
}
