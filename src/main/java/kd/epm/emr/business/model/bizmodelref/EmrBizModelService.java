/*
 * Extends the shared BizModelService for this app's business model entity and overrides batch
 * enabling.
 */
package kd.epm.emr.business.model.bizmodelref;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelService;

/** Business models of one model of this app (emr_bizmodel). */
public class EmrBizModelService extends BizModelService {

    public static final String ENTITY = "emr_bizmodel";
    public EmrBizModelService(Long modelId) {
        // A null model id becomes 0, so the base class never receives null.
        super(modelId == null ? 0L : modelId);
    }

    /**
     * Enables or disables the model's business models the filter picks; the result holds, by
     * business model id, why one could not be changed (empty when all were).
     */
    @Override
    public Map<Long, String> batchEnable(boolean enable, QFilter filter) {
        Map<Long, String> failures = new LinkedHashMap<>();
        // The caller's filter is ANDed with this model, so business models of other models are
        // never changed.
        QFilter all = new QFilter("model", "=", getModelId()).and(filter);
        for (DynamicObject bizModel : BusinessDataServiceHelper.load(ENTITY, "id,number,enable", all.toArray())) {
            bizModel.set("enable", enable ? "1" : "0");
            // Each model is saved on its own, and a failure is recorded rather than thrown, so the
            // others are still changed; an entry reads like "BM01: message".
            try {
                SaveServiceHelper.save(new DynamicObject[]{bizModel});
            } catch (RuntimeException e) {
                failures.put(bizModel.getLong("id"), bizModel.getString("number") + ": " + e.getMessage());
            }
        }
        return failures;
    }
}
