/*
 * Drives the data adjustment list page, whose tab container "tabap" includes a billtab that hosts
 * an embedded emr_dataadjustbilllist page. Page creation, tab switches and tree clicks update the
 * toolbar: the bill buttons show only on billtab, and bar_adjust changes its caption. Bill toolbar
 * buttons do nothing locally. Each is turned into an operation key and sent as an EpbsContext
 * message to the embedded list, along with the model id and the selected data model id, and
 * refreshes use the same path. bar_adjust opens an emr_datadbill form in add-new mode with the
 * selected rows, and closing that form refreshes the embedded list.
 */
package kd.epm.emr.formplugin.dataadjust;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.OpenStyleUtil;

/**
 * @description: 数据调整
 */
public class EmrDataAdjustListPlugin extends EmrDataBaseListPlugin {
    /**
     * Toolbar item keys; submit, unsubmit, audit, unaudit and delete apply to bills and are
     * visible only while billtab is current.
     */
    private final static String BAR_ADJUST = "bar_adjust";
    private final static String BAR_SUBMIT = "bar_submit";
    private final static String BAR_UNSUBMIT = "bar_unsubmit";
    private final static String BAR_AUDIT = "bar_audit";
    private final static String BAR_UNAUDIT = "bar_unaudit";
    private final static String BAR_DEL = "bar_del";
    /**
     * Key of the tab that is current when bill buttons apply, and also the container that receives
     * the embedded bill list.
     */
    private final static String TAB_BILL = "billtab";


    /**
     * Visibility and caption are set before the base setup, while the embedded list is loaded
     * after it, so that it reads the model and data model that setup leaves.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        setItemClickVisible();
        setButtonCaption();
        super.afterCreateNewData(e);
        reloadAdjustBillListPage();
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        Tab tab = this.getTab();
        tab.addTabSelectListener(this::tabSelected);
    }

    private void tabSelected(TabSelectEvent event){
        setItemClickVisible();
        setButtonCaption();
        // Switching to billtab sends a refresh so the embedded list matches the current model and
        // data model.
        if(this.isBillTab() ){
            refreshAdjustBillList();
        }
    }

    private void setButtonCaption(){
        String caption;
        if (isBillTab()) {
            caption = ResManager.loadKDString("新增调整单", "EmrDataAdjustListPlugin_12", "epm-emr-formplugin", new Object[]{});
        } else {
            caption = ResManager.loadKDString("调整数据", "EmrDataAdjustListPlugin_13", "epm-emr-formplugin", new Object[]{});
        }
        // The new caption is given only under the zh_CN locale key of the text property.
        Map<String, Object> map = Collections.singletonMap("text", Collections.singletonMap("zh_CN",caption));
        this.getView().updateControlMetadata(BAR_ADJUST,map);
    }

    private void setItemClickVisible(){
        // One flag both shows the bill buttons on billtab and hides them on every other tab.
        this.getView().setVisible(this.isBillTab(), BAR_SUBMIT, BAR_AUDIT, BAR_UNSUBMIT, BAR_UNAUDIT, BAR_DEL);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (evt.isCancel()) {
            return;
        }
        String itemKey = evt.getItemKey();
        if (BAR_ADJUST.equals(itemKey)) {
            // A true result from either check cancels the click, so createDataAdjustBill runs only
            // when both checks return false.
            if (checkSelectBizModel(true) || checkExistEnableScheme()) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_refresh":
                // Here bar_refresh rebuilds the tree; the "refresh" message to the embedded list
                // comes only through refreshAdjustBillList.
                this.initTree();
                break;
            case BAR_ADJUST:
                createDataAdjustBill();
                break;
            case BAR_SUBMIT:
            case BAR_UNSUBMIT:
            case BAR_AUDIT:
            case BAR_UNAUDIT:
            case BAR_DEL:
                billOperationClick(evt.getItemKey());
                break;
            default:
                break;
        }
    }
    /**
     * Maps a toolbar key to the operation key the embedded list receives, for example bar_del to
     * "delete" and bar_refresh to "refresh"; any other key leaves operationKey null.
     */
    private void billOperationClick(String itemKey) {
        String operationKey = null;
        switch (itemKey) {
            case BAR_SUBMIT:
                operationKey = "submit";
                break;
            case BAR_UNSUBMIT:
                operationKey = "unsubmit";
                break;
            case BAR_AUDIT:
                operationKey = "audit";
                break;
            case BAR_UNAUDIT:
                operationKey = "unaudit";
                break;
            case BAR_DEL:
                operationKey = "delete";
                break;
            case "bar_refresh":
                operationKey = "refresh";
                break;
            default:
                break;
        }
        // The message goes to the emr_dataadjustbilllist page, which carries out the operation for
        // the given model and selected data model.
        sendMessage("emr_dataadjustbilllist", new EpbsContext(operationKey,
                MapInitHelper.ofMap("model", getModelId(), "bizmodel", this.getSelectBizModelId())));
    }

    private void createDataAdjustBill() {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("emr_datadbill");
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Row keys of the selected rows are collected, and getSelectedData turns them into the
        // "datas" parameter of the new bill.
        List<Integer> selectedIds = selectedRows.stream().map(ListSelectedRow::getRowKey).collect(Collectors.toList());
        parameter.setCustomParam("model", getModelId());
        // The data model comes from the focused tree node, converted to Long, not from
        // getSelectBizModelId.
        parameter.setCustomParam("bizmodel", LongUtil.toLong(getFocusNodeId()));
        parameter.setCustomParam("datas", getSelectedData(selectedIds));
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCaption(ResManager.loadKDString("创建数据调整单", "EmrDataAdjustListPlugin_2", "epm-emr-formplugin", new Object[]{}));
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(parameter, this.getView(), getBizAppId());
        // The action id "emr_datadbill" is what closedCallBack matches to trigger a refresh.
        parameter.setCloseCallBack(new CloseCallBack(this, "emr_datadbill"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("emr_datadbill".equals(actionId)) {
            refreshAdjustBillList();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt){
        // On billtab the refresh message is sent before the base tree-click handling runs.
        if (isBillTab()) {
            refreshAdjustBillList();
        }
        super.treeNodeClick(evt);
    }

    /**
     * Opens emr_dataadjustbilllist inside the billtab container, passing model and selected data
     * model as custom parameters.
     */
    private void reloadAdjustBillListPage() {
        Map<String, Object> paramValues = new HashMap<>(16);
        paramValues.put("model", this.getModelId());
        paramValues.put("bizmodel", this.getSelectBizModelId());
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("emr_datadbill");
        fsp.setFormId("emr_dataadjustbilllist");
        fsp.setCustomParams(paramValues);
        fsp.getOpenStyle().setTargetKey(TAB_BILL);
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        // The page id comes from the page cache helper keyed by the list form id.
        fsp.setPageId(InteractivePageUtil.getPageIdAndCache(this.getPageCache(),fsp.getFormId()));
        fsp.setParentFormId(this.getView().getFormShowParameter().getPageId());
        fsp.setCloseCallBack(new CloseCallBack(this,"callBack_dataEditForm"));
        this.getView().showForm(fsp);
    }

    private void refreshAdjustBillList() {
        billOperationClick("bar_refresh");
    }

    @Override
    protected FormShowParameter getShowSchemeListParameter() {
        FormShowParameter parameter = super.getShowSchemeListParameter();
        parameter.setCaption(ResManager.loadKDString("数据调整方案列表", "EmrDataAdjustListPlugin_1", "epm-emr-formplugin", new Object[]{}));
        return parameter;
    }

    @Override
    String getSchemeModel(){
        // Fixed scheme model value this list returns to its base class.
        return "2";
    }

    private boolean isBillTab() {
        // This test drives button visibility, the bar_adjust caption and whether tab switches and
        // tree clicks refresh the bill list.
        return TAB_BILL.equals(this.getCurTabKey());
    }

    private Tab getTab(){
        return this.getControl("tabap");
    }

    private String getCurTabKey() {
        return this.getTab().getCurrentTab();
    }

}
