/*
 * Backs a catalog edit form. New data gets its parent and model from the show parameters. Save is
 * cancelled unless the number passes format and uniqueness checks, and a new record gets its
 * sequence from the catalog service. A successful save hands the saved ids to the parent and
 * closes the form.
 */
package kd.epm.emr.formplugin.template;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.service.ITemplateCatalogService;
import kd.epm.emr.business.template.service.impl.TemplateCatalogServiceImpl;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;

public abstract class AbstractTemplateCatalogEditPlugin extends AbstractBasePlugIn {
	protected static final String BTNOK = "btnok";

	protected ITemplateCatalogService getTemplateCatalogService() {
		return TemplateCatalogServiceImpl.getInstance();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTNOK);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The opener must pass parent and KEY_MODEL_ID. getModelId and getParendId read these
		// fields back and dereference them without a null check.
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
        // Only Save is checked, and cancelling on failed input stops the save before any sequence
        // is assigned.
        if (evt.getSource() instanceof Save){
        	if (!this.validateInput()){
        		evt.setCancel(true);
        		return;
        	}

			// The sequence is set only when adding, so editing keeps the stored sequence; the
			// service computes it per entity name, model and parent.
			if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
				int seq = this.getTemplateCatalogService().getCurrentSequence(this.getModel().getDataEntityType().getName(), this.getModelId(), this.getParendId()); // 取当前序号
				this.getModel().setValue("sequence",seq);
			}
        }
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();
		// Needs both a Save source and a successful validate result; the parent receives the list
		// of successfully saved primary keys.
		if (e.getSource() instanceof Save && isSuccess){
			this.getView().returnDataToParent(ids);
			this.getView().close();
		}
	}

	/**
	 * The format is checked first, then uniqueness within the same model. When editing, the
	 * record's own id is excluded, so re-saving catalog A01 with id 5 clashes only with another
	 * A01 whose id is not 5.
	 */
	protected boolean validateInput() {
		String number = (String)this.getModel().getValue("number");
		Long modelId = this.getModelId();
		// The form must be opened with a BillShowParameter for this cast to hold.
		Long pkId = (Long)((BillShowParameter)this.getView().getFormShowParameter()).getPkId();

		if (!NumberRuleUtils.checkNumber(number)){
			this.getView().showTipNotification(NumberRuleUtils.getMessage());
			return false;
		} else {
			QFilter filter = new QFilter("number", "=", number).and("model", "=", modelId);
			if (IDUtils.isNotNull(pkId)) {
				filter.and("id", "!=", pkId);
			}

			if (QueryServiceHelper.exists(this.getModel().getDataEntityType().getName(), filter.toArray())) {
				this.getView().showTipNotification(ResManager.loadKDString("编码已存在。", "AbstractTemplateCatalogEditPlugin_0", "epm-emr-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	protected Long getModelId(){
		Long modelId = (Long) ((DynamicObject)this.getModel().getValue("model")).getPkValue();
		return modelId;
	}

	protected Long getParendId(){
		Long parentId = (Long) ((DynamicObject)this.getModel().getValue("parent")).getPkValue();
		return parentId;
	}
}
