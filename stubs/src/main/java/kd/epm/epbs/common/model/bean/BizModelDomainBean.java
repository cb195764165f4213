// Stand-in for the maker's base-service module (kd.epm.epbs.common): a business domain: its dimensions and the views each may use.
package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BizModelDomainBean extends BaseBean {

    private static final long serialVersionUID = 1L;
    private final boolean consolidation;
    private final List<Long> dimensions;
    private final Set<Long> consolidationDims;
    private final Map<Long, List<Long>> dimViewMap;
    private final transient kd.epm.epbs.common.model.cache.EpbsModelCache cache;

    public BizModelDomainBean(kd.epm.epbs.common.model.cache.EpbsModelCache cache, Long id, String number, String name,
            boolean consolidation, List<Long> dimensions, Set<Long> consolidationDims, Map<Long, List<Long>> dimViewMap) {
        super(id, number, name);
        this.cache = cache;
        this.consolidation = consolidation;
        this.dimensions = dimensions;
        this.consolidationDims = consolidationDims;
        this.dimViewMap = dimViewMap;
    }

    public boolean isConsolidation() {
        return consolidation;
    }

    public boolean isConsolidationDim(Long dimId) {
        return consolidationDims.contains(dimId);
    }

    public Set<Long> getDimensions() {
        return new LinkedHashSet<>(dimensions);
    }

    public Set<Long> getDimensions(boolean onlyEnable) {
        return new LinkedHashSet<>(dimensions);
    }

    /** The domain's dimensions of the type. */
    public List<DimensionBean> getDimensionBeans(kd.epm.epbs.common.enums.model.DimTypeEnum type) {
        List<DimensionBean> list = new ArrayList<>();
        for (Long id : dimensions) {
            DimensionBean d = cache.getDimensionById(id);
            if (d != null && d.getDimType().getDimTypeEnum() == type) {
                list.add(d);
            }
        }
        return list;
    }

    public Map<Long, List<Long>> getDimViewMap() {
        return dimViewMap;
    }

    public List<Long> getDimViewIds(Long dimId) {
        return dimViewMap.getOrDefault(dimId, new ArrayList<>());
    }
}
