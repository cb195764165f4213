/*
 * Drives the entity member form and its "bizchangerds" grid of change records, each with a change
 * type, effective date, expiry date and remark. Binding seeds a default record when the grid is
 * empty. Editing the effective date sets the previous row's expiry date, and picking a change type
 * runs a check. The toolbar delete removes only the last record after a confirmation, and saving
 * is refused while any record lacks a type or date. After each of these steps, lockBizChangeRds
 * sets which record cells can be edited.
 */
package kd.epm.emr.formplugin.member;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.emr.business.model.member.EntityChangeRdUtil;
import kd.epm.emr.common.invest.InvChangeTypeEnum;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class EmrEntityMemberFormPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit changeTypeEdit = this.getControl("changetype");
		// Lets beforeF7Select limit the change types offered in the selector to those that this
		// model allows for entities.
		changeTypeEdit.addBeforeF7SelectListener(this);
		this.addItemClickListeners("advcontoolbarap");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		EpbsModelCache modelCache = getModelCache();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// New members opened under a consolidation view start marked as inner organisations.
		if ((formShowParameter.getStatus() == OperationStatus.ADDNEW) && (this.isConsolidation())) {
			this.getModel().setValue("isinnerorg", Boolean.valueOf(true));
		}
		// Clears the changed flag after the default above, so that value is not taken as a user
		// edit; the record row below is added after this call.
		this.getModel().setDataChanged(false);
		this.getView().setVisible(true, new String[]{"changelogap"});
		//无变更记录时默认插入一条
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bizchangerds");
		if(entryEntity.isEmpty()){
			DynamicObject defaultRow = entryEntity.addNew();
			// Picks the model's change type whose number matches the initial "newly added" type,
			// so a member with no history starts with one record of that type.
			QFilter qFilter = new QFilter("model", "=", ((ModelBean) modelCache.getModel()).getId())
					.and("number", "=", InvChangeTypeEnum.initNewlyAdded.getValue());
			DynamicObject changeType = BusinessDataServiceHelper.loadSingle("emr_invchangetype", "id,change", new QFilter[]{qFilter});
			defaultRow.set("changetype", changeType);
			// The seeded record takes effect from the member's creation time.
			defaultRow.set("bizeffdate", this.getModel().getValue("createtime"));
			defaultRow.set("bizmodifytime", TimeServiceHelper.now());
		}
		lockBizChangeRds();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//初始化变更类型数据
		InvChangeTypeHelper.initInvChangeTypeData(getModelId());
	}

	/**
	 * Resolves the form's view, then the view named by its group id, and returns that group view's
	 * consolidation flag.
	 */
	public boolean isConsolidation() {
		EpbsModelCache modelCache = this.getModelCache();
		return modelCache.getViewById(modelCache.getViewById(this.getViewId()).getGroupId()).isConsolidation();
	}

	/**
	 * The view id comes from the form's "viewId" parameter and falls back to the member's own
	 * view_id field.
	 */
	private Long getViewId() {
		Object viewId = this.getView().getFormShowParameter().getCustomParam("viewId");
		if (viewId == null) {
			viewId = this.getModel().getValue("view_id");
		}
		return (Long)viewId;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String clickKey = ((Control)event.getSource()).getKey();
		if ("changetype".equals(clickKey)) {
			event.addCustomQFilter(InvChangeTypeHelper.queryInvChangeTypeForEntity(getModelId()));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if ("bizeffdate".equals(propName)) {
			checkDate();
		} else if ("changetype".equals(propName)) {
			//校验变更类型，不通过时清空
			if(e.getChangeSet()[0].getNewValue() != null){
				try{
					EntityChangeRdUtil.checkChangeType(getModelId(),this.getModel().getEntryEntity("bizchangerds"));
				}catch(KDBizException exception){
					this.getView().showTipNotification(exception.getMessage());
					this.getModel().setValue("changetype", null);
				}
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("deleterow".equals(itemKey)) {
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deleterow", this);
			this.getView().showConfirm(ResManager.loadKDString("删除该变更记录，将无法恢复，是否继续删除？","EmrEntityMemberFormPlugin_1", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		// Always deletes the last record, whatever row is selected. With 3 records, index 2 is
		// removed and the expiry date of index 1, now the newest record, is cleared, because no
		// later record ends it.
		if ("deleterow".equals(callBackId) && MessageBoxResult.Yes == result) {
			int bizRowCount = this.getModel().getEntryRowCount("bizchangerds");
			this.getModel().deleteEntryRow("bizchangerds", bizRowCount - 1);
			if (bizRowCount - 1 > 0) {
				this.getModel().setValue("bizexpdate", null, bizRowCount - 2);
			}

			this.lockBizChangeRds();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();
		if ("save".equals(operateKey)) {
			DynamicObjectCollection records = this.getModel().getEntryEntity("bizchangerds");
			if (records.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("变更记录不允许为空。", "EmrEntityMemberFormPlugin_3", "epm-emr-formplugin", new Object[0]));
				args.setCancel(true);
			} else {
				// Stops at the first record that lacks a type or date, so only one message is
				// shown per save.
				for (DynamicObject record : records) {
					if (record.get("changetype") == null) {
						this.getView().showTipNotification(ResManager.loadKDString("变更类型不允许为空。", "EmrEntityMemberFormPlugin_4", "epm-emr-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
					if (record.get("bizeffdate") == null) {
						this.getView().showTipNotification(ResManager.loadKDString("生效日期不允许为空。", "EmrEntityMemberFormPlugin_5", "epm-emr-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
				}

			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		// A failed operation leaves the lock state as it was; a null result is treated as a
		// success.
		if (operationResult != null && !operationResult.isSuccess()) {
			return;
		}
		//保存成功后，刷新变更记录的可编辑状态
		if ("save".equals(operateKey)) {
			this.lockBizChangeRds();
		}
	}

	private void checkDate() {
		// A negative current row index is raised to 0 below, so the first record is used.
		int currentRowIndex = getModel().getEntryCurrentRowIndex("bizchangerds");
		DynamicObjectCollection records = getModel().getEntryEntity("bizchangerds");
		if (records.isEmpty()) {
			return;
		}
		currentRowIndex = Math.max(currentRowIndex, 0);
		//获取生效日期
		Date toChangeDate = ((DynamicObject)records.get(currentRowIndex)).getDate("bizeffdate");
		//当前生效日期与上一条记录生效日期比较
		if (currentRowIndex > 0) {
			DynamicObject beforeData = (DynamicObject)records.get(currentRowIndex - 1);
			Date beforeDate = beforeData.getDate("bizeffdate");
			// Dates must strictly increase. If the previous record takes effect on day D and this
			// one also on day D, the date is rejected and cleared. If this one takes effect on day
			// D+10, the previous record expires on day D+9.
			if (toChangeDate != null && beforeDate != null && toChangeDate.compareTo(beforeDate) <= 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("要更改记录的生效日期必须晚于上一条记录的生效日期。", "EmrEntityMemberFormPlugin_2", "epm-emr-formplugin", new Object[0]));
				this.getModel().setValue("bizeffdate", null, currentRowIndex);
			} else {
				if (toChangeDate != null) {
					this.getModel().setValue("bizexpdate", DateTimeUtils.getDayBefore(toChangeDate), currentRowIndex - 1);
				}
			}
		}
	}

	private void lockBizChangeRds() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bizchangerds");
		// A single record, as on a new member, stays editable. Once there are two or more records,
		// every row's type, effective date and remark are locked, so a deleteable last row is the
		// only change left through this form.
		if (entryEntity.size() == 1) {
			this.getView().setEnable(Boolean.valueOf(true), 0, new String[]{"changetype", "bizeffdate" ,"bizremark"});
		} else {
			for(int i = 0; i < entryEntity.size(); ++i) {
				this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"changetype", "bizeffdate" ,"bizremark"});
			}
		}

	}
}
