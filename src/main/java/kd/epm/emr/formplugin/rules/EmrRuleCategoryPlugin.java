/*
 * Form plugin for creating and editing a rule category. A new category receives its parent, model
 * and domain from the opener's custom parameters. Saving a new category checks the number's format
 * and its uniqueness within the model and domain, then gives it the next sequence. After a save,
 * the saved primary keys go back to the parent and a save log is written.
 */
package kd.epm.emr.formplugin.rules;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;

/**
 * 业务规则--分类控制动态表单插件
 *
 */
public class EmrRuleCategoryPlugin extends AbstractEmrBaseListPlugin {
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof FormOperate){
			// Checks run only for save in ADDNEW status, so editing an existing category neither
			// rechecks its number nor changes its sequence.
			if ("save".equals(((FormOperate) args.getSource()).getOperateKey())
					&& getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
				String number = (String) getModel().getValue("number");
				RuleUtil.checkCodeNumber(number);
				// Uniqueness is per model and domain, so the same number may exist in another
				// model or domain.
				boolean exists = QueryServiceHelper.exists("emr_rule_category", new QFilter("model", "=", getModel().getValue("model_id")).and(new QFilter("domain", "=", getModel().getValue("domain_id"))).and(new QFilter("number", "=", number)).toArray());
				if (exists) {
					getView().showTipNotification(String.format(ResManager.loadKDString("”%s“编码重复。", "EmrIndexTypePlugin_1", "epm-epbs-formplugin", new Object[0]), number));
					// Cancelling stops the save after the tip is shown.
					args.setCancel(true);
				}
				//排序码处理
				DynamicObject query = QueryServiceHelper.queryOne("emr_rule_category", "max(sequence) as maxSequence", new QFilter("model", "=", getModel().getValue("model_id")).and(new QFilter("domain", "=", getModel().getValue("domain_id"))).toArray());
				getModel().setValue("sequence", query.getInt("maxSequence") + 1);
			}
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		if (getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
			// The parent id is expected as a string parameter, while model and domain are
			// converted with LongUtil.toLong.
			String parentId = (String) getFormCustomParam("parent");
			getModel().setValue("parent",parentId);
			Long modelId = LongUtil.toLong(getFormCustomParam("model"));
			Long domainId = LongUtil.toLong(getFormCustomParam("domain"));
			getModel().setValue("model",modelId);
			getModel().setValue("domain",domainId);
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// These fields are filled by code rather than by the user, so they are hidden.
		getView().setVisible(false, new String[]{"model", "longnumber","sequence","parent","domain"});
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if (afterDoOperationEventArgs.getOperateKey().equals("save")) {
			List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
			// The saved primary keys are both set as return data and sent to the parent form.
			this.getView().setReturnData(successPkIds);
			this.getView().returnDataToParent(successPkIds);

			// The log message includes the category number read from the model after the save.
			this.writeLog((IOperationTypeInfo) OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber((String) getModel().getValue("number")));
		}
	}
	
}
