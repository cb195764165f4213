// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel): business model service of one model.
package kd.epm.epbs.business.model.bizmodel;

public class BizModelService {
    protected final long modelId;

    public BizModelService(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }
}
