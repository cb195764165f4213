// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel): business model service of one model.
package kd.epm.epbs.business.model.bizmodel;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BizModelService {
    protected final long modelId;

    public BizModelService(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    /** Enables or disables the model's business models (epbs_bizmodel) the filter picks; why one failed, by id. */
    public Map<Long, String> batchEnable(boolean enable, QFilter filter) {
        Map<Long, String> failures = new LinkedHashMap<>();
        for (DynamicObject bizModel : BusinessDataServiceHelper.load("epbs_bizmodel", "id,number,enable",
                new QFilter("model", "=", modelId).and(filter).toArray())) {
            bizModel.set("enable", enable ? "1" : "0");
            SaveServiceHelper.save(new DynamicObject[] {bizModel});
        }
        return failures;
    }
}
