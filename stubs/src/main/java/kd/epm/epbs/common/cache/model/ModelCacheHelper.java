// Stand-in for the maker's base-service module (kd.epm.epbs.common): gives the cache of a model of any app.
package kd.epm.epbs.common.cache.model;

import kd.epm.epbs.common.model.bean.ModelBean;

public class ModelCacheHelper {

    public static ModelCache get(Long modelId) {
        return new ModelCache(modelId == null ? 0L : modelId);
    }

    public static ModelBean getModel(long modelId) {
        return get(modelId).getModel();
    }
}
