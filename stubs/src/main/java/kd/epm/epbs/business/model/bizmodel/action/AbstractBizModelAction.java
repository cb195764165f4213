// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.action): saves a business model domain with its dimension references.
package kd.epm.epbs.business.model.bizmodel.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.action.EpbsOperationResult;

public abstract class AbstractBizModelAction {
    protected final IFormView view;
    protected final long modelId;
    protected final DynamicObject domain;
    protected final DynamicObject[] dimRefs;

    protected AbstractBizModelAction(IFormView view, long modelId, DynamicObject domain, DynamicObject[] dimRefs) {
        this.view = view;
        this.modelId = modelId;
        this.domain = domain;
        this.dimRefs = dimRefs;
    }

    /** Saves the domain and its dimension references; a missing number stops the save. */
    public EpbsOperationResult<Object> doAction() {
        if (domain == null || domain.getString("number") == null || domain.getString("number").isEmpty()) {
            return new EpbsOperationResult<>(false, "number is required", null);
        }
        List<DynamicObject> rows = new ArrayList<>();
        rows.add(domain);
        for (DynamicObject ref : dimRefs) {
            rows.add(ref);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return new EpbsOperationResult<>(true, null, domain.getPkValue());
    }
}
