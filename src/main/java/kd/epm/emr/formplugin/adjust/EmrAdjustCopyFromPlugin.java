/*
 * Embeds a list of adjustment bills inside the flexpanelap container when the form is created,
 * then turns a toolbar click into a copy-type operation on the rows selected in that list. The
 * embedded list's page id is built from "copyFrom", this page's id and the current user id.
 * afterCreateNewData, itemClick and closedCallBack each rebuild that id with the same format, so
 * all three must stay identical. Each dispatch opens the operation log with a "refreshBillList"
 * callback, and closing that log clears and reloads the embedded list.
 */
package kd.epm.emr.formplugin.adjust;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.business.adjust.task.operation.AdjustOperTaskSchedulePlan;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;

/**
 * 调整复制表单
 *
 */
public class EmrAdjustCopyFromPlugin extends AbstractEmrBaseFormPlugin {
    /**
     * Custom param key for the serialized AdjustOperationContext; itemClick reads it only after it
     * has confirmed that at least one row is selected.
     */
    private static final String KEY_OPERATIONCONTEXT = "key_operationcontext";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ListShowParameter parameter = new ListShowParameter();
// 设置子页面唯一标识：copyFrom+当前主页面标识+当前用户
        String childPageId = String.format("%s_%s_%s", "copyFrom", this.getView().getPageId(),
                RequestContext.get().getUserId());
        parameter.setPageId(childPageId);
        parameter.setFormId("emr_adjust_list");
        parameter.setBillFormId("emr_rptadjust");
        // InContainer with the flexpanelap target key places the list inside this form rather than
        // in a separate window.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexpanelap");
        // Hands this form's own custom params to the embedded list, so both pages see the same
        // parameters.
        parameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
        this.getView().showForm(parameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only toolbarap is registered, so every item of that toolbar, known or not, reaches
        // itemClick.
        this.addItemClickListeners(new String[]{ "toolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Looks the child view up by the same key afterCreateNewData assigned; another page id or
        // user id would not find it.
        IFormView parent = this.getView().getView(
                String.format("%s_%s_%s", "copyFrom", this.getView().getPageId(),
                        RequestContext.get().getUserId()));
        BillList billList = (BillList) parent.getControl("billlistap");

        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        Object[] ids = listSelectedRows.getPrimaryKeyValues();
        // The empty-selection tip fires for any toolbar item, before the context is deserialized
        // or any task is dispatched.
        if (ids == null || ids.length < 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要操作的数据。", "ReportAdjustCopyFromPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        AdjustOperationContext ctx = (AdjustOperationContext) deSerializedBytes(
                (String) getFormCustomParam(KEY_OPERATIONCONTEXT));

        // Runs once before the switch, so it also runs for item keys that the switch then ignores.
        AdjustCommonServiceHelper.checkBizModelStatus(getModelId(), ctx.getBizModelId());
        // Converts each primary key to Long, keeping the selection's order.
        List<Long> idList = Arrays.stream(ids).map(LongUtil::toLong).collect(Collectors.toList());

        switch (evt.getItemKey()) {

            // btn_copy and btn_copynocheck differ only in the operation type and the
            // ischeckEffectorg flag they pass (true versus false).
            case "btn_copy":
                AdjustOperTaskSchedulePlan.dispatchOperTaskUnSync(ctx,
                        AdjustOperationTypeEnum.COPYOPERATION, idList,
                        MapInitHelper.ofMap("ischeckEffectorg", true));
                AdjustOperTaskSchedulePlan.openAdjustOperLog(getView(),
                        AdjustOperationTypeEnum.COPYOPERATION, ctx,
                        new CloseCallBack(this, "refreshBillList"));
                break;
            case "btn_copynocheck":
                AdjustOperTaskSchedulePlan.dispatchOperTaskUnSync(ctx,
                        AdjustOperationTypeEnum.COPYNOCHECKOPERATION, idList,
                        MapInitHelper.ofMap("ischeckEffectorg", false));
                AdjustOperTaskSchedulePlan.openAdjustOperLog(getView(),
                        AdjustOperationTypeEnum.COPYNOCHECKOPERATION, ctx,
                        new CloseCallBack(this, "refreshBillList"));
                break;
            // The two org variants pass tarEntity instead, taken from the entityActiveId custom
            // param through IDUtils.toLong2.
            case "btn_skiporgcopy":
                AdjustOperTaskSchedulePlan.dispatchOperTaskUnSync(ctx,
                        AdjustOperationTypeEnum.SKIPORGCOPYOPERATION, idList,
                        MapInitHelper.ofMap("tarEntity", IDUtils.toLong2(getFormCustomParam("entityActiveId"))
                        ));
                AdjustOperTaskSchedulePlan.openAdjustOperLog(getView(),
                        AdjustOperationTypeEnum.SKIPORGCOPYOPERATION, ctx,
                        new CloseCallBack(this, "refreshBillList"));
                break;
            case "btn_spiltorgcopy":
                AdjustOperTaskSchedulePlan.dispatchOperTaskUnSync(ctx,
                        AdjustOperationTypeEnum.SPILTORGCOPYOPERATION, idList,
                        MapInitHelper.ofMap("tarEntity", IDUtils.toLong2(getFormCustomParam("entityActiveId"))
                        ));
                AdjustOperTaskSchedulePlan.openAdjustOperLog(getView(),
                        AdjustOperationTypeEnum.SPILTORGCOPYOPERATION, ctx,
                        new CloseCallBack(this, "refreshBillList"));
                break;
            // Unknown keys end here after the selection check and the status check have already
            // run.
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the log dialogs opened in itemClick carry this action id.
        if ("refreshBillList".equals(e.getActionId())) {
            IFormView parent = this.getView().getView(
                    String.format("%s_%s_%s", "copyFrom", this.getView().getPageId(),
                            RequestContext.get().getUserId()));
            BillList billList = (BillList) parent.getControl("billlistap");
            // Clears the selection before the reload, so rows that were just processed are not
            // left selected.
            billList.clearSelection();
            billList.refresh();
            parent.updateView("billlistap");
            // The embedded view is changed from this plugin, so its pending actions are sent
            // through this view for the refresh to reach the client.
            this.getView().sendFormAction(parent);
        }
    }
}
