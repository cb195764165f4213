/*
 * Backs the edit form for a report scheme catalog node. When a new record is created, parent and
 * model are prefilled from the opener's custom parameters "parent" and "KEY_MODEL_ID". On save,
 * the number is checked against the number rule and for uniqueness within the same model, and a
 * new record gets the next sequence under its model and parent before the save runs. A successful
 * save hands the saved ids back to the parent view and closes this form.
 */
package kd.epm.emr.formplugin.report.scheme;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;

public class ReportSchemeCatalogEditPlugin extends AbstractBasePlugIn {

    protected static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //设置父级节点和模型默认值
        super.afterCreateNewData(e);
        // The raw custom parameter is turned into a Long id and written to the field, which is
        // where getModelId and getParendId later read it from.
        Long parentId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("parent"));
        this.getModel().setValue("parent", parentId);
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        this.getModel().setValue("model", modelId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        if (evt.getSource() instanceof Save) {
            //数据校验
            if (!this.validateInput()) {
                evt.setCancel(true);
                return;
            }

            // Only new records get a sequence here, so editing an existing node keeps its
            // position; because this runs after validation, a rejected save never queries for a
            // sequence.
            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                int seq = this.getCurrentSequence(this.getModel().getDataEntityType().getName(), this.getModelId(), this.getParendId());
                this.getModel().setValue("sequence", seq);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Both conditions must hold, the operation being a Save and its validation result
        // succeeding, before the successful primary keys are returned to the opener.
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (e.getSource() instanceof Save && isSuccess) {
            this.getView().returnDataToParent(ids);
            this.getView().close();
        }
    }

    /**
     * 数据校验：编码规则及同模型下编码唯一
     */
    protected boolean validateInput() {
        String number = (String) this.getModel().getValue("number");
        Long modelId = this.getModelId();
        Long pkId = (Long) ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
        if (!NumberRuleUtils.checkNumber(number)) {
            this.getView().showTipNotification(NumberRuleUtils.getMessage());
            return false;
        }
        QFilter filter = new QFilter("number", QCP.equals, number)
            .and("model", QCP.equals, modelId);
        // When the form carries a primary key, that record is excluded, so re-saving an unchanged
        // number while editing is not reported as a duplicate.
        if (IDUtils.isNotNull(pkId))
            filter.and("id", QCP.not_equals, pkId);
        // A duplicate is another record of the same entity with the same number and the same
        // model; nodes under other models may reuse the number.
        if (QueryServiceHelper.exists(this.getModel().getDataEntityType().getName(), filter.toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("编码已存在。",
                "AbstractTemplateCatalogEditPlugin_0", "epm-emr-formplugin"));
            return false;
        }

        return true;
    }

    protected Long getModelId() {
        // The model field must already hold a reference, as set in afterCreateNewData; the id is
        // read from that referenced object's primary key.
        Long modelId = (Long) ((DynamicObject)this.getModel().getValue("model")).getPkValue();
        return modelId;
    }

    protected Long getParendId() {
        Long parentId = (Long) ((DynamicObject)this.getModel().getValue("parent")).getPkValue();
        return parentId;
    }

    /**
     * 获取当前模型及父节点下的下一个顺序号
     */
    public int getCurrentSequence(String entityNumber, Long modelId, Long parentId) {
        QFilter model = new QFilter("model", QCP.equals, modelId);
        QFilter parent = new QFilter("parent", QCP.equals, parentId);
        QFilter[] filters = new QFilter[]{model, parent};
        int result = 0;
        // Only the one sibling row with the highest sequence under the same model and parent is
        // read, and the result is that value plus one, or 0 when there are no siblings. Example:
        // siblings with sequences 0, 1 and 4 return 4, so the new node gets 5.
        DynamicObjectCollection dcs = QueryServiceHelper.query(entityNumber, "sequence",
            filters, "sequence desc", 1);
        if (CollectionUtils.isNotEmpty(dcs)) {
            result = dcs.get(0).getInt("sequence");
            result++;
        }
        return result;
    }
}
