// Stand-in for the maker's base-service module (kd.epm.epbs.common): a model of any app and its business models.
package kd.epm.epbs.common.cache.model;

import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class ModelCache {

    private final EpbsModelCache cache;

    public ModelCache(long modelId) {
        this.cache = new EpbsModelCache(modelId);
    }

    public ModelBean getModel() {
        return cache.getModel();
    }

    public AbstractBizModelBean<? extends IBaseBizModelDim> getBizModelById(Long id) {
        return cache.getBizModelById(id);
    }
}
