// Stand-in for the maker's base-service module (kd.epm.epbs.common): the permission settings of a model, read from the store.
package kd.epm.epbs.common.model.cache;

import kd.bos.orm.query.QFilter;

public class AuthSetCache {

    private final long modelId;

    public AuthSetCache(long modelId) {
        this.modelId = modelId;
    }

    /** Whether a stored permission row of the model (epbs_bizperm on epbs_bizmodel) names the relation model. */
    public boolean checkRefModel(Long bizModelId) {
        return !StoreReader.load("epbs_bizperm", "id", new QFilter("model", "=", modelId), new QFilter("entity", "=", "epbs_bizmodel"),
                new QFilter("dataid", "=", bizModelId)).isEmpty();
    }
}
