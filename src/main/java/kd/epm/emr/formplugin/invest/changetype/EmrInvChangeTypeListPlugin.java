/*
 * Manages one model's investment change types on a form with two tabs. The model id comes from the
 * custom parameter KEY_MODEL_ID and is put in the page cache under the same key; list filters,
 * queries and the edit form all take it from getModelId(). The "datalist" tab holds a bill list
 * where types are added, opened for viewing or editing, or deleted after checks and a
 * confirmation. The "orderlist" tab rebuilds an entry grid of types, and the OK button writes each
 * row's position into dseq. After a delete or save, the helper's setting cache for the model is
 * cleared and then the grids are rebuilt.
 */
package kd.epm.emr.formplugin.invest.changetype;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.invest.changetype.ChangeTypeModel;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.emr.common.invest.ChangeEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * <h3> 投资变更类型设置主插件</h3>
 */
public class EmrInvChangeTypeListPlugin extends AbstractEmrBaseFormPlugin {
    private static final Log log = LogFactory.getLog(EmrInvChangeTypeListPlugin.class);
    /**
     * These keys are compared against toolbar item keys in itemClick, the tab control key and the
     * OK button key; the OK button is shown only while the order tab is active.
     */
    public static final String TABAP = "tabap";
    public static final String BAR_ADD = "bar_add";
    public static final String BAR_DEL = "bar_del";
    public static final String BAR_REFRESH_DATA = "bar_refreshdata";
    public static final String BAR_REFRESH_SEQ = "bar_refreshseq";
    public static final String BTN_OK = "btnok";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opener must pass KEY_MODEL_ID, because the value is converted and stored before
        // anything else runs; later handlers depend on it being in the page cache.
        Long modelId = LongUtil.toLong(getFormCustomParam("KEY_MODEL_ID"));
        getPageCache().put("KEY_MODEL_ID", modelId.toString());
        //初始化预置类型数据
        InvChangeTypeHelper.initInvChangeTypeData(modelId);
        //刷新列表；
        refreshBillList();
        //默认隐藏保存按钮；
        getView().setVisible(false, BTN_OK);
    }

    /**
     * Restricts the list to the current model, sorts it by number and clears the selection before
     * reloading, so an old selection does not carry over into the rebuilt list.
     */
    private void refreshBillList() {
        BillList billList = getControl("billlistap");
        // setBillFilter also adds this model condition each time the list builds its query.
        billList.setFilter(new QFilter("model", "=", getModelId()));
        billList.setOrderBy("number");
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Rebuilds the changetypesortset grid from scratch: all rows are deleted, then each accepted
     * type is inserted at the next index, so grid order follows the helper map's iteration order.
     * saveChangeTypeSortParam later turns this row order into dseq.
     */
    private void refreshEntryEntity() {
        this.getModel().deleteEntryData("changetypesortset");
        Map<String, ChangeTypeModel> changeTypeModelMap = InvChangeTypeHelper.getInvChangeTypeModel(getModelId());
        // A mutable counter is needed inside the lambda, and it advances only when a row is
        // inserted, so skipped types leave no gaps: for types A, B (excluded), C the rows become
        // 0=A and 1=C.
        AtomicInteger row = new AtomicInteger(0);
        changeTypeModelMap.forEach((number, changeModel) ->{
            //排除模型不引入的类型
            if(!InvChangeTypeHelper.noIntroduceInvType.contains(changeModel.number()) && !ChangeEnum.NoChange.index.equals(changeModel.change())){
                this.getModel().insertEntryRow("changetypesortset", row.get());
                this.getModel().setValue("ctnumber", number, row.get());
                this.getModel().setValue("ctname", changeModel.name(), row.get());
                this.getModel().setValue("ctisdefault", changeModel.isdefault(), row.get());
                this.getModel().setValue("ctchange", changeModel.change(), row.get());
                row.incrementAndGet();
                }
            });
    }

    /**
     * Routes the OK button click and both toolbars' item clicks to this class's overrides, and the
     * tab switch, hyperlink and filter events to the private handlers; the tab listener is added
     * only when the tab control exists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
        addItemClickListeners("advcontoolbarap", "advcontoolbarap1");
        Tab tab = this.getControl(TABAP);
        if (tab != null) {
            tab.addTabSelectListener(this::tabSelected);
        }
        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this::hyperLinkClick);
        billList.addSetFilterListener(this::setBillFilter);
    }

    /**
     * Runs whenever the bill list builds its query, so reloads not started by refreshBillList are
     * still limited to the current model.
     */
    private void setBillFilter(SetFilterEvent event) {
        event.getQFilters().add(new QFilter("model", "=", getModelId()));
    }

    /**
     * Acts only on clicks in the number column and uses only the first selected row. The record is
     * read again to get isdefault, so a row deleted in the meantime opens nothing.
     */
    private void hyperLinkClick(HyperLinkClickEvent event) {
        if ("number".equals(event.getFieldName())) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (!selectedRows.isEmpty()) {
                Long id = LongUtil.toLong(selectedRows.get(0).getPrimaryKeyValue());
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("emr_invchangetype", "id,isdefault", new QFilter[]{new QFilter("id", "=", id)});
                if (dynamicObject != null) {
                    openChangeTypeEditForm("hyperLinkClick",//默认情况下 预定义的只能只读，非默认的可以编辑
                            dynamicObject.getBoolean("isdefault") ? OperationStatus.VIEW : OperationStatus.EDIT, id);
                }
            }
        }
    }

    /**
     * Each tab switch reloads the target tab's data, so each tab shows changes saved from the
     * other one.
     */
    private void tabSelected(TabSelectEvent tabSelectEvent) {
        if ("datalist".equals(tabSelectEvent.getTabKey())) {
            // 隐藏保存按钮
            getView().setVisible(false, BTN_OK);
            // 数据列表
            refreshBillList();
        }else if ("orderlist".equals(tabSelectEvent.getTabKey())) {
            // 设置保存按钮
            getView().setVisible(true, BTN_OK);
            // 变更序号
            refreshEntryEntity();
        }
    }

    /**
     * Dispatches items from both registered toolbars; add opens the edit form with no id, and its
     * key BAR_ADD becomes the action id that closedCallBack matches.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (BAR_ADD.equals(key)) {
            openChangeTypeEditForm(BAR_ADD, OperationStatus.ADDNEW, null);
        }else if (BAR_DEL.equals(key)){
            doDeleteChangeType();
        }else if (BAR_REFRESH_DATA.equals(key)){
            refreshBillList();
       }else if (BAR_REFRESH_SEQ.equals(key)){
            refreshEntryEntity();
        }
    }

    /**
     * Checks before asking. A row must be selected and the record must still exist. It must not be
     * a preset type (isdefault) and must not be referenced by any emr_structofentity of this
     * model. Only then is the confirmation shown; the deletion itself happens in confirmCallBack.
     */
    private void doDeleteChangeType() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (!selectedRows.isEmpty()) {
            Long id = LongUtil.toLong(selectedRows.get(0).getPrimaryKeyValue());
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("emr_invchangetype", "id,isdefault", new QFilter[]{new QFilter("id", "=", id)});
            if (dynamicObject != null) {
                if(dynamicObject.getBoolean("isdefault")){
                    this.getView().showErrorNotification(ResManager.loadKDString("不可删除预置变更类型。", "EmrInvChangeTypeListPlugin_1", "epm-emr-formplugin"));
                    return;
                }
                //判断是否被引用
                QFilter qf = new QFilter("model", "=", getModelId());
                // The reference is found through the bizchangerds.changetype field of the entity
                // structure records.
                qf.and("bizchangerds.changetype", "=", id);
                if (QueryServiceHelper.exists("emr_structofentity", qf.toArray())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("变更类型已被主体成员引用，不允许删除。", "EmrInvChangeTypeListPlugin_2", "epm-emr-formplugin"));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "EmrInvChangeTypeListPlugin_3", "epm-emr-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("callback_del_confirm", this));
            }else {
                //刷新列表
                refreshBillList();
                // The list was reloaded just before, so the vanished row no longer appears when
                // this message shows.
                this.getView().showErrorNotification(ResManager.loadKDString("选择的数据已被删除。", "EmrInvChangeTypeListPlugin_4", "epm-emr-formplugin"));
            }
        }else {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要删除的数据。", "EmrInvChangeTypeListPlugin_5", "epm-emr-formplugin"));
        }
    }

    /**
     * Acts only on the delete confirmation answered Yes. The selection and the record are checked
     * again, so a record removed between the prompt and the answer is skipped with no message.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("callback_del_confirm".equals(event.getCallBackId())
                && MessageBoxResult.Yes.equals(event.getResult())){
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (!selectedRows.isEmpty()) {
                Long id = LongUtil.toLong(selectedRows.get(0).getPrimaryKeyValue());
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("emr_invchangetype", "id,isdefault", new QFilter[]{new QFilter("id", "=", id)});
                if (dynamicObject != null) {
                    // 执行删除
                    DeleteServiceHelper.delete("emr_invchangetype", new QFilter[]{new QFilter("id", "=", id)});
                    //缓存移除该变更类型数据；
                    InvChangeTypeHelper.clearInvChangeTypeSettingCache(getModelId());
                    //刷新列表数据
                    refreshBillList();
                    //刷新变更排序列表
                    refreshEntryEntity();
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "EmrInvChangeTypeListPlugin_6", "epm-emr-formplugin"));
                }
            }
        }
    }

    /**
     * Opens emr_invchangetype as a modal child of this page and passes the model id as
     * KEY_MODEL_ID. The key becomes the close callback's action id so closedCallBack can tell the
     * flows apart, and a null id (ADDNEW) leaves pkId unset.
     */
    private void openChangeTypeEditForm(String key, OperationStatus status , Long id) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("emr_invchangetype");
        formShowParameter.setStatus(status);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        if(id != null){
            formShowParameter.setPkId(id);
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(formShowParameter);

    }

    /**
     * Refreshes both views only for the add or hyperlink flows and only when the child returned
     * exactly the string "true"; any other return leaves them unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if((BAR_ADD.equals(actionId) || "hyperLinkClick".equals(actionId))
                && "true".equals(closedCallBackEvent.getReturnData())){
            //刷新列表
            refreshBillList();
            //刷新变更排序列表
            refreshEntryEntity();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EmrInvChangeTypeListPlugin_7", "epm-emr-formplugin"));
        }
    }

    /**
     * Only a Button whose key is btnok triggers the save; other clicks just reach the base class.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Button && BTN_OK.equals(((Button) evt.getSource()).getKey())) {
            //保存变更排序
            saveChangeTypeSortParam();
        }
    }

    /**
     * Loads the model's enabled types and keys them by number, then sets dseq to grid position
     * plus one: grid rows X, Y give X.dseq=1 and Y.dseq=2.
     */
    private void saveChangeTypeSortParam() {
        //变更类型的number:对象
        Map<String,DynamicObject> resultMap=new HashMap<>(16);
        DynamicObject[] invChangeTypes = BusinessDataServiceHelper.load("emr_invchangetype",
                "id,number,dseq", new QFBuilder("model","=",getModelId()).and("enable","=","1").toArray(), "model desc");
        for(DynamicObject invChangeType:invChangeTypes){
            // For a duplicate number the first object loaded is kept, following the "model desc"
            // ordering of the load.
            resultMap.computeIfAbsent(invChangeType.getString("number"),key->invChangeType);
        }
        DynamicObjectCollection setting = this.getModel().getDataEntity(true).getDynamicObjectCollection("changetypesortset");
        // Grid rows whose number matches no loaded type are ignored, and loaded types absent from
        // the grid keep their current dseq.
        for(int i=0;i<setting.size();i++){
            DynamicObject invChangeType = resultMap.get(setting.get(i).getString("ctnumber"));
            if(invChangeType != null){
                invChangeType.set("dseq",i + 1);
            }
        }
        // Every loaded type in the map is saved, including those whose dseq did not change.
        SaveServiceHelper.save(resultMap.values().toArray(new DynamicObject[0]));
        //缓存移除该变更类型数据；
        InvChangeTypeHelper.clearInvChangeTypeSettingCache(getModelId());
        //刷新变更排序列表
        refreshEntryEntity();
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EmrInvChangeTypeListPlugin_7", "epm-emr-formplugin"));
    }
}
