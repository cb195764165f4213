/*
 * Implements doAction of AbstractBizModelAction, whose domain and dimRefs fields hold the business
 * model and field rows passed to the constructor. The model must be saved before the fields,
 * because each field takes the model's generated id.
 */
package kd.epm.emr.business.model.bizmodel.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.action.EpbsOperationResult;
import kd.epm.epbs.business.model.bizmodel.action.AbstractBizModelAction;

/**
 * Saves a business model of this app (emr_bizmodel) with its field rows (emr_relationmodelentity):
 * the model first, then the given fields bound to it; its stored fields not given any more are dropped.
 */
public class EmrBizModelModelSaveAction extends AbstractBizModelAction {

    public static final String FIELD_ENTITY = "emr_relationmodelentity";

    public EmrBizModelModelSaveAction(IFormView view, long modelId, DynamicObject bizModel, DynamicObject[] fields) {
        super(view, modelId, bizModel, fields);
    }

    @Override
    public EpbsOperationResult<Object> doAction() {
        // A missing model or a blank number fails without saving anything.
        if (domain == null || domain.getString("number") == null || domain.getString("number").isEmpty()) {
            return new EpbsOperationResult<>(false, "number is required", null);
        }
        domain.set("model", modelId);
        SaveServiceHelper.save(new DynamicObject[]{domain});
        // Read after the save, so a new business model already has its id here.
        Object bizModelId = domain.getPkValue();
        List<Object> keep = new ArrayList<>();
        for (DynamicObject field : dimRefs) {
            field.set("bizmodel", bizModelId);
            field.set("model", modelId);
            // Fields are saved one at a time, and each id is collected only after its save, so new
            // rows count as kept.
            SaveServiceHelper.save(new DynamicObject[]{field});
            keep.add(field.getPkValue());
        }
        QFilter stale = new QFilter("bizmodel", "=", bizModelId);
        // With no fields given, the filter stays on the business model alone and every stored
        // field row is deleted.
        if (!keep.isEmpty()) {
            stale.and(new QFilter("id", "not in", keep));
        }
        DeleteServiceHelper.delete(FIELD_ENTITY, stale.toArray());
        return new EpbsOperationResult<>(true, null, bizModelId);
    }
}
