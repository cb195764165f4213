// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.dimension): builds and saves default dimensions.
package kd.epm.epbs.business.model.dimension;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class DimensionServiceHelper {
    /** A new epbs_dimension row of the model for the default dimension. */
    public static DynamicObject buildDimension(EpbsModelCache modelCache, DefaultDimensionEnum dimension) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("epbs_dimension");
        dy.set("model", modelCache.getModelId());
        dy.set("number", dimension.getNumber());
        dy.set("name", dimension.getNumber());
        dy.set("issysdimension", true);
        return dy;
    }

    public static void saveData(List<DynamicObject> dimensions) {
        SaveServiceHelper.save(dimensions.toArray(new DynamicObject[0]));
    }
}
