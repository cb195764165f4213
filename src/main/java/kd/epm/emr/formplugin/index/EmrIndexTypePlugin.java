/*
 * Handles index-type records through three form events: filling defaults when the form opens,
 * checking and completing the record before save, and logging and returning after a successful
 * save. afterCreateNewData takes the parent and KEY_MODEL_ID from the show parameters.
 * beforeDoOperation, for save only, validates the number, rejects duplicates and a vanished parent
 * on add, builds longnumber from the parent and stamps the creator and modifier fields.
 * afterDoOperation writes an add or update log, returns the saved ids to the opener and closes the
 * view.
 */
package kd.epm.emr.formplugin.index;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.emr.common.importscheme.LongUtil;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class EmrIndexTypePlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object objParent = map.get("parent");
        // A parent parameter of "0" means no parent. Any other value, including a missing key
        // (null), is written to the parent field.
        if (!"0".equals(objParent)) {
            this.getModel().setValue("parent", objParent);
        }
        this.getPageCache().put("isSave", "1");

        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        // In edit mode the number cannot be changed, which matters because the duplicate check
        // below blocks saving only for ADDNEW.
        if (status.equals(OperationStatus.EDIT)) {
            this.getView().setEnable(false, "number");
        }
        // The model id arrives as a custom parameter and is converted through LongUtil before
        // being stored in the record's model field.
        long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        this.getModel().setValue("model", modelId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the save operation is checked; every other operation passes through unchanged.
        String opType = ((FormOperate) args.getSource()).getType();
        if("save".equals(opType)){
            IDataModel dataModel = this.getModel();
            String number = (String) dataModel.getValue("number");//编码

            if (!NumberRuleUtils.checkNumber(number)) {
                getView().showTipNotification(NumberRuleUtils.getMessage());
                args.setCancel(true);
                return;
            }

            // The number is checked for existence across all emr_index_type rows, and the result
            // cancels the save only in ADDNEW status.
            QFilter filter = new QFilter("number", "=", String.valueOf(number));
            boolean existRepeatNumber = QueryServiceHelper.exists("emr_index_type", new QFilter[]{filter});
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if(status.equals(OperationStatus.ADDNEW) && existRepeatNumber){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("”%s“编码重复。", "EmrIndexTypePlugin_1", "epm-epbs-formplugin", new Object[0]), number));
                args.setCancel(true);
                return;
            }
            DynamicObject parent = (DynamicObject)dataModel.getValue("parent");
            String parentParam = (String) this.getView().getFormShowParameter().getCustomParam("parent");
            // On add, a parent parameter other than "0" combined with an empty parent field means
            // the chosen category no longer resolves, so the save is cancelled.
            if (status.equals(OperationStatus.ADDNEW) && parentParam != null && !parentParam.equals("0") && parent == null) {
                this.getView().showTipNotification(ResManager.loadKDString("添加失败，当前分类已删除。", "EmrIndexTypePlugin_2", "epm-epbs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if(parent != null){
                //给long number赋值
                String parentId = parent.getString("id");
                // longnumber is the parent's longnumber plus "!" plus the parent id; for example,
                // parent longnumber "a" and id 7 give "a!7". A result over 1900 characters cancels
                // the save as the maximum depth.
                String longnumber = parent.getString("longnumber") + "!" + parentId;
                if (longnumber.length() > 1900) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("层级已达最大值。", "EmrIndexTypePlugin_2", "epm-epbs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                dataModel.setValue("longnumber", longnumber);
            }
            // New records get creator and modifier set to the current user, with both times set to
            // now. Edits refresh only modifier and modifytime.
            if (status.equals(OperationStatus.ADDNEW)) {
                this.getView().getModel().setValue("creator", Long.parseLong(RequestContext.get().getUserId()));
                this.getView().getModel().setValue("createtime", TimeServiceHelper.now());
                this.getView().getModel().setValue("modifier", Long.parseLong(RequestContext.get().getUserId()));
                this.getView().getModel().setValue("modifytime", TimeServiceHelper.now());
            } else {
                this.getView().getModel().setValue("modifier", Long.parseLong(RequestContext.get().getUserId()));
                this.getView().getModel().setValue("modifytime", TimeServiceHelper.now());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Logging, returning and closing happen only after a successful Save; a failed validation
        // leaves the form open.
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (e.getSource() instanceof Save && issuccess) {

            String number = (String) this.getModel().getValue("number");//编码

            long modelId = getModelId();

            // The log is written under the model's source app number in lower case, with ADD for
            // new records and UPDATE for edits.
            String appNum = ModelCacheHelper.getModel(modelId).getSrcAppNum().toLowerCase(Locale.ENGLISH);
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if(status.equals(OperationStatus.ADDNEW)){
                OperationLogUtil.writeLog(appNum, this.getView().getEntityId(), OperationTypeEnum.ADD, OperationMsgUtil.getSaveSucTipWithNumber(number));
            } else if(status.equals(OperationStatus.EDIT)) {
                OperationLogUtil.writeLog(appNum, this.getView().getEntityId(), OperationTypeEnum.UPDATE, OperationMsgUtil.getSaveSucTipWithNumber(number));
            }

            // The saved primary keys go back to the opening form before the view closes.
            this.getView().returnDataToParent(ids);
            this.getView().close();
        }
    }

    @Override
    public long getModelId() {
        // 立即通过参数值 获取模型缓存对象
        long modelId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        // The cache object returned here is ignored; the method returns only the id read from
        // KEY_MODEL_ID.
        EpbsModelCacheHelper.get(modelId);
        return modelId;
    }
}
