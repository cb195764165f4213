/*
 * Collects the numbers of a model's dimensions whose kind is among those asked for, reading the
 * dimensions from the shared model cache. The single-kind overloads wrap the kind in an array and
 * delegate, and the boxed-id overload returns an empty set for a null model id instead of unboxing
 * it.
 */
package kd.epm.emr.business.report.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** Dimensions of a model by their kind (entity, currency, process, route...). */
public class DCLogicHelper {
    public static Set<String> getDimsByDimTypes(long modelId, DimTypeEnum[] types) {
        List<DimTypeEnum> wanted = Arrays.asList(types);
        Set<String> dims = new LinkedHashSet<>();
        // Dimensions with no type are skipped, and the LinkedHashSet keeps the cache's order while
        // dropping repeated numbers.
        for (DimensionBean d : EpbsModelCacheHelper.get(modelId).getDimensionCollection()) {
            if (d.getDimType() != null && wanted.contains(d.getDimType().getDimTypeEnum())) {
                dims.add(d.getNumber());
            }
        }
        return dims;
    }

    public static Set<String> getDimsByDimType(long modelId, DimTypeEnum type) {
        return getDimsByDimTypes(modelId, new DimTypeEnum[] {type});
    }

    public static Set<String> getDimsByDimType(Long modelId, DimTypeEnum type) {
        return modelId == null ? new LinkedHashSet<>() : getDimsByDimTypes(modelId, new DimTypeEnum[] {type});
    }
}
