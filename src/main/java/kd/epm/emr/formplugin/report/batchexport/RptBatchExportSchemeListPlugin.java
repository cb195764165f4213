/*
 * Manages the export scheme list: the toolbar "update" and "delete" operations first pass through
 * beforeDoOperation, which checks that exactly one row is selected and that the user holds export
 * permission on the scheme's model. afterDoOperation then opens a modal edit form or a delete
 * confirmation. Their results come back through closedCallBack and confirmCallBack, which notify
 * the user, write an operation log and refresh the list. When the list closes inside a parent
 * view, it pushes the outcome of any deletion back to that parent.
 */
package kd.epm.emr.formplugin.report.batchexport;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.IPCListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.export.helper.ExportSchemeHelper;
import kd.epm.emr.common.report.constant.IReportExportConstant;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class RptBatchExportSchemeListPlugin extends AbstractBaseListPlugin implements FilterContainerInitListener, AfterSearchClickListener, ClickListener, IPCListPlugin, IMetaDataEntity, IReportExportConstant{

    /**
     * Key of the filter container control; both initialize and registerListener look it up by this
     * key.
     */
    private static final String FILTERCONTAINER = "filtercontainerap";

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = this.getControl(FILTERCONTAINER);
        // Filter fields are drawn from the export scheme entity, so the search panel filters the
        // same records the list shows.
        filterContainer.setBillFormId("emr_export_scheme");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        FilterContainer filterContainer = getControl(FILTERCONTAINER);
        // The control may be absent from the form layout, so the search listener is only attached
        // when it exists.
        if (filterContainer != null) {
            filterContainer.addAfterSearchClickListener(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        String opKey = ((FormOperate)args.getSource()).getOperateKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Only update and delete are gated. The one-row check runs first and short-circuits, so
        // get(0) and the permission query are reached only when the selection holds exactly one
        // row.
        if ("update".equals(opKey) || "delete".equals(opKey)) {
            if(!isSelectedOneRow(selectedRows) || !hasExportPerm(selectedRows.get(0))){
                // A cancelled operation does not run; the tip or error message was already shown
                // by the failing check.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // Any other operation key falls through with no extra action.
        switch (opKey) {
            case "update":
                showUpdateSchemeBaseDateForm();
                break;
            case "delete":
                delSchemeConfirm();
                break;
        }
    }

    /**
     * Clears the selection before reloading so that a deleted row cannot remain selected after the
     * refresh.
     */
    public void refrush() {
        IListView listView = (IListView)this.getView();
        listView.clearSelection();
        listView.refresh();
    }

    private void delSchemeConfirm(){
            // The callback id "delete" is what delCheck later compares against, and the listener
            // routes the user's answer to confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("删除选中的1条记录后将无法恢复，确定要删除该记录吗？", "RptBatchExportSchemeListPlugin_2", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete", this));
    }

    private void showUpdateSchemeBaseDateForm(){
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Safe only because beforeDoOperation has already cancelled the operation unless exactly
        // one row is selected.
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        Object pkValue = listSelectedRow.getPrimaryKeyValue();
        // Action id "update" is matched in closedCallBack when the modal form returns.
        CloseCallBack closeCallBack = new CloseCallBack(this,"update");
        FormShowParameter formParams = new FormShowParameter();
        formParams.setCaption(ResManager.loadKDString("导出方案信息修改", "RptBatchExportSchemeListPlugin_10", "epm-emr-formplugin", new Object[0]));
        // The page id joins the form id with this list's page id, so each list page gets its own
        // edit page id.
        formParams.setPageId("emr_export_scheme" + this.getView().getPageId());
        formParams.getOpenStyle().setShowType(ShowType.Modal);
        formParams.setFormId("emr_export_scheme");
        // The edit form receives the selected primary key under "exportscheme" and hands the
        // scheme id back under the same key.
        formParams.setCustomParam("exportscheme", pkValue);
        formParams.setCloseCallBack(closeCallBack);
        this.getView().showForm(formParams);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Covers a selection that emptied while the confirm box was open; the list refreshes in
        // both branches.
        if(selectedRows != null && !selectedRows.isEmpty()){
            Object pkId = billList.getSelectedRows().get(0).getPrimaryKeyValue();
            // Answering Cancel skips the delete but still refreshes the list below.
            if(delCheck(messageBoxClosedEvent, pkId)){
                ExportSchemeHelper.delScheme(pkId);
                this.getView().showSuccessNotification(ResManager.loadKDString("方案删除成功。", "RptBatchExportSchemeListPlugin_3", "epm-emr-formplugin", new Object[0]));
                OperationTypeInfo operationTypeInfo = new OperationTypeInfo("delete", new MultiLangEnumBridge("报表批量导出方案删除。","RptBatchExportSchemeListPlugin_4","epm-emr-formplugin"));
                // The %s in the loaded text is replaced by the deleted primary key.
                writeLog((IOperationTypeInfo) operationTypeInfo, new MultiLangEnumBridge(String.format(ResManager.loadKDString("报表批量导出方案%s删除成功。","RptBatchExportSchemeListPlugin_5","epm-emr-formplugin", new Object[0]), pkId)));
            }
            refrush();
        }
        else {
            this.getView().showErrorNotification(ResManager.loadKDString("未选中任何记录，无法删除。", "RptBatchExportSchemeListPlugin_11", "epm-emr-formplugin", new Object[0]));
            refrush();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // Only a Map return counts as a save. Closing the edit form without returning one logs
        // nothing and leaves the list unrefreshed.
        if("update".equals(closedCallBackEvent.getActionId()) && returnData instanceof Map) {
            // The cast assumes the returned id is a Long or null.
            Long schemeId = (Long) ((Map) returnData).get("exportscheme");
            this.getView().showSuccessNotification(ResManager.loadKDString("方案修改成功。", "RptBatchExportSchemeListPlugin_7", "epm-emr-formplugin", new Object[0]));
            OperationTypeInfo operationTypeInfo = new OperationTypeInfo("update", new MultiLangEnumBridge("报表批量导出方案修改。","RptBatchExportSchemeListPlugin_8","epm-emr-formplugin"));
            writeLog((IOperationTypeInfo) operationTypeInfo, new MultiLangEnumBridge(String.format(ResManager.loadKDString("报表批量导出方案%s修改成功。","RptBatchExportSchemeListPlugin_9","epm-emr-formplugin", new Object[0]), schemeId)));
            refrush();
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {

    }


    @Override
    public void click(SearchClickEvent searchClickEvent) {

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // The parent sync runs only when this list was opened from another form.
        IFormView parentView = getView().getParentView();
        if(null != parentView){
            // clear the parent's scheme field when the scheme it pointed to no longer exists
            if(delSelectedScheme()){
                parentView.getModel().setValue("exportscheme", null);
            }
            // The parent panel is redrawn whether or not the field was cleared.
            parentView.updateView("flexpanelap2");

        }
    }


    private Boolean delCheck(MessageBoxClosedEvent messageBoxClosedEvent, Object pkId){
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult callBackResult = messageBoxClosedEvent.getResult();
        // For example, callback "delete", result Yes and pkId 1001 give true; the same callback
        // answered No gives false, as does a null key.
        Boolean isDel = "delete".equals(callBackId) && callBackResult.equals(MessageBoxResult.Yes) && null != pkId;
        return isDel;
    }

    /**
     * Returns true only when a scheme id was passed in as custom parameter and no scheme row with
     * that id remains. For example, if the parent passed 42 and scheme 42 was deleted here, the
     * result is true; with no parameter the result is false.
     */
    private boolean delSelectedScheme(){
        if(null != getFormCustomParam("exportscheme")){
            long schemeId = IDUtils.toLong(getFormCustomParam("exportscheme").toString());
            QFilter filter = new QFilter("id","=",schemeId);
            return !QueryServiceHelper.exists("emr_export_scheme", filter.toArray());
        }
        return false;
    }

    private Boolean isSelectedOneRow(ListSelectedRowCollection selectedRows){
        // Zero rows or two rows both show the tip and return false.
        if (selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行操作。", "RptBatchExportSchemeListPlugin_1", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private boolean hasExportPerm(ListSelectedRow selectedRow){
        String modelNumber = "emr_report_list";
        String appPkId = AppUtils.getAppPkId(this.getView());
        // Only the model id of the selected scheme is read, because the permission check needs
        // nothing else.
        DynamicObject dyo = QueryServiceHelper.queryOne("emr_export_scheme", "model.id", new QFilter("id", "=", selectedRow.getPrimaryKeyValue()).toArray());
        // A null result means the scheme was deleted after the list was loaded.
        if(dyo == null){
            this.getView().showErrorNotification(ResManager.loadKDString("所选方案已被删除，请刷新列表后再操作。", "RptBatchExportSchemeListPlugin_12", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        // "4AT346GDF2U2" is the export permission item of the report list
        if(!ModelPermHelper.checkPermission(dyo.getLong("model.id"), appPkId, modelNumber, "4AT346GDF2U2")){
            this.getView().showErrorNotification(ResManager.loadKDString("无“报表编制列表”的“导出”权限，请联系管理员。", "RptBatchExportSchemeListPlugin_6", "epm-emr-formplugin",new Object[0]));
            return false;
        }
        return true;
    }
}
