/*
 * Drives a list of ETL run-status records with a filter panel for model, domain, task, source and
 * target data modes, and deployment state. registerListener wires clicks, F7 listeners and the
 * task hyperlink. afterCreateNewData picks a default model and a domain for it. propertyChanged
 * keeps the domain consistent with the model. setFilter turns every filled panel field into a
 * query condition whenever the list loads. afterDoOperation handles refresh, retry, terminate and
 * log or detail views, then writes an operation log against the tasks of the selected rows. Each
 * refresh re-colours rows whose state is "F".
 */
package kd.epm.emr.formplugin.etl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.etl.EmrEtlHelper;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.formplugin.etl.EtlRunningListPlugin;

public class EmrEtlRunningListPlugin extends EtlRunningListPlugin implements HyperLinkClickListener, IMetaDataEntity {

    private static final Log log = LogFactory.getLog(EmrEtlRunningListPlugin.class);

    /**
     * Control keys used by the click handler. click() lowercases the incoming key before matching,
     * so these constants must stay lowercase to match.
     */
    public static final String BILLLISTAP = "billlistap";
    public static final String CLOAP = "cloap";
    public static final String OPENAP = "openap";
    public static final String OPENLABELAP = "openlabelap";
    public static final String VECTORAP = "vectorap";
    public static final String CLOLABELAP = "clolabelap";
    public static final String CLOVECTORAP = "clovectorap";
    public static final String FILTERAP = "filterap";

    public static final String RESET = "reset";
    public static final String QUERY = "query";

    public static final String TASK = "task";
    public static final String DATAMODESRC = "datamodesrc";
    public static final String DATAMODETAR = "datamodetar";

    /**
     * Filter field holding state codes as one comma-separated string; setFilter splits it.
     */
    public static final String STATUS = "sstatus";


    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getView().getControl(BILLLISTAP);
        // The filter listener makes setFilter run on every list load, so panel values take effect
        // on each refresh.
        billList.addSetFilterListener(this::setFilter);
        billList.addBeforePackageDataListener(this::beforePackageData);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these keys reach click(): the open and close labels and icons of the filter panel,
        // plus the reset and query buttons.
        this.addClickListeners(OPENLABELAP, VECTORAP, CLOLABELAP, CLOVECTORAP,  RESET,  QUERY);
        this.addItemClickListeners("toolbarap");
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.addHyperClickListener(this);
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);

        // Each of the four F7 fields is hooked only if its control exists on the form. This lets a
        // form layout omit any of them without a NullPointerException.
        BasedataEdit basedataEdit = this.getControl("domain");
        if (null != basedataEdit) {
            basedataEdit.addBeforeF7SelectListener(this);
        }

        basedataEdit = this.getControl(TASK);
        if (null != basedataEdit) {
            basedataEdit.addBeforeF7SelectListener(this);
        }

        basedataEdit = this.getControl(DATAMODESRC);
        if (null != basedataEdit) {
            basedataEdit.addBeforeF7SelectListener(this);
        }

        basedataEdit = this.getControl(DATAMODETAR);
        if (null != basedataEdit) {
            basedataEdit.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model is set first because the domain is chosen from that model's id. The open area
        // is hidden so the panel starts in the same state an open-label click produces.
        setDefaultModel();
        long modelId = getModelId();
        this.getModel().setValue("domain", UserQuerySelectHelper.getRandomDomainId(modelId));
        this.getView().setVisible(Boolean.FALSE, OPENAP);
        super.afterCreateNewData(e);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // A model or domain edit never leaves the field empty: clearing it restores the old value.
        // Changing the model also re-picks the domain, and an id of 0 clears it. The list is
        // refreshed in every branch, including the restore.
        if ("model".equals(name) || "domain".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if (Objects.isNull(newValue)) {
                // The restoring setValue runs inside beginInit/endInit, so it is treated as
                // initialization rather than a user edit. updateView then repaints the field.
                getModel().beginInit();
                getModel().setValue(name, oldValue);
                getModel().endInit();
                this.getView().updateView(name);
            } else {
                if ("model".equals(name)) {
                    long id = UserQuerySelectHelper.getRandomDomainId(((DynamicObject) newValue).getLong("id"));
                    getModel().beginInit();

                    if (id == 0) {
                        getModel().setValue("domain", null);
                    } else {
                        getModel().setValue("domain", id);
                    }

                    getModel().endInit();
                    this.getView().updateView("domain");
                }
            }
            refreshBillList();
        }
    }

    /**
     * Checks model first, then domain. It shows the error for the first missing one and returns
     * false; query and reset skip the refresh on false.
     */
    boolean checkNotNull() {
        if (this.getModel().getValue("model") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“体系”。", "EmrRuleListPlugin_0", "epm-emr-formplugin", new Object[0]));
            return false;
        } else if (this.getModel().getValue("domain") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择'业务模型'。", "EmrRuleListPlugin_7", "epm-emr-formplugin", new Object[0]));
            return false;
        } else {
            return true;
        }
    }


    /**
     * Switches between the collapsed and the expanded filter panel.
     *
     * @param key key of the clicked control
     */
    private void setFilterflexpanelapVisible(String key) {
        // Only the open label, open icon and open area expand the panel (hide the open area, show
        // the close area and filters). Any other key, in practice the close label and icon,
        // collapses it.
        if (!OPENLABELAP.equals(key) && !VECTORAP.equals(key) && !OPENAP.equals(key)) {
            this.getView().setVisible(Boolean.FALSE, CLOAP, FILTERAP);
            this.getView().setVisible(Boolean.TRUE, OPENAP);
        } else {
            this.getView().setVisible(Boolean.FALSE, OPENAP);
            this.getView().setVisible(Boolean.TRUE, CLOAP, FILTERAP);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        Control control = (Control) event.getSource();
        long modelId = getModelId();
        // A model id of 0 means no model is chosen. The domain picker is then cancelled with an
        // error, because domains are listed per model.
        if (modelId == 0L && "domain".equals(control.getKey())) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“体系”。", "EmrRuleListPlugin_0", "epm-emr-formplugin", new Object[0]));
            event.setCancel(true);
        } else {
            if ("domain".equals(control.getKey())) {
                event.addCustomQFilter(new QFilter("model", QCP.equals, getModelId()));
            }
            if (TASK.equals(control.getKey())) {
                // Tasks are limited to the current domain. The same helper is called with flag
                // false here and true in setFilter.
                event.addCustomQFilter(EmrEtlHelper.getDmTaskFilterByDomainId(this.getValue("domain_id"),false));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The switch matches on the lowercased key, so mixed-case control keys still reach these
        // cases.
        switch (c.getKey().toLowerCase()) {
            case OPENLABELAP:
            case VECTORAP:
            case CLOLABELAP:
            case CLOVECTORAP:
                setFilterflexpanelapVisible(c.getKey().toLowerCase());
                break;
            case QUERY:
                // Querying without a model and domain only shows an error and leaves the list as
                // it was.
                boolean passed = this.checkNotNull();
                if(!passed){
                    return;
                }
                this.refreshBillList();
                break;
            case RESET:
                this.resetData();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Cell styles are set before the base afterBindData runs.
        setListUnitStyle();
        super.afterBindData(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The domain-based task condition is always added. Each multi-select field below adds an
        // IN condition only when it holds at least one entry, so an empty selection filters
        // nothing.
        e.getQFilters().add(EmrEtlHelper.getDmTaskFilterByDomainId(this.getValue("domain_id"),true));
        Object value;
        MulBasedataDynamicObjectCollection collection;
        Set<Long> idSet;
        QFilter filter;

        if (getModel().getValue(DATAMODESRC) != null) {
            collection = (MulBasedataDynamicObjectCollection) getModel().getValue(DATAMODESRC);
            if (!collection.isEmpty()) {
                // Ids come from the fbasedataid_id column of the multi-base-data rows. Collecting
                // into a set drops duplicates.
                idSet = collection.stream().map(c -> c.getLong("fbasedataid_id")).collect(Collectors.toSet());
                filter = new QFilter("task.datamodesrc", QCP.in, idSet);
                e.getQFilters().add(filter);
            }
        }
        if (getModel().getValue(TASK) != null) {
            collection = (MulBasedataDynamicObjectCollection) getModel().getValue(TASK);
            if (!collection.isEmpty()) {
                idSet = collection.stream().map(c -> c.getLong("fbasedataid_id")).collect(Collectors.toSet());
                filter = new QFilter(TASK, QCP.in, idSet);
                e.getQFilters().add(filter);
            }
        }
        if (getModel().getValue(DATAMODETAR) != null) {
            collection = (MulBasedataDynamicObjectCollection) getModel().getValue(DATAMODETAR);
            if (!collection.isEmpty()) {
                idSet = collection.stream().map(c -> c.getLong("fbasedataid_id")).collect(Collectors.toSet());
                filter = new QFilter("task.datamodetar", QCP.in, idSet);
                e.getQFilters().add(filter);
            }
        }
        value = getModel().getValue(STATUS);
        if (value != null) {
            // Example: "A,,B," splits into "A", "", "B"; empty parts are dropped, giving {A, B}. A
            // value made only of commas yields an empty set and adds no condition.
            Set<String> collect = Arrays.stream(value.toString().split(",")).filter(c -> !"".equals(c)).collect(Collectors.toSet());
            if (!collect.isEmpty()) {
                filter = new QFilter("deployid.state",QCP.in,collect);
                e.getQFilters().add(filter);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A failed operation stops here with no refresh and no log entry. A null result is treated
        // as success.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateName = (String) formOperate.getOption().getVariableValue("operatename");
        String operateKey = args.getOperateKey();
        BillList billList = this.getView().getControl(BILLLISTAP);
        // The selection is read once, before the switch, and is shared by every branch and by the
        // log step at the end.
        Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();

        switch (operateKey) {
            case "refresh":
                refreshBillList();
                break;
            case "nretrybtn":
                if (selectedIds == null || selectedIds.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EmrEtlRunningListPlugin_2", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                // Retry passes RUN_F, RUN_S and RUN_X as the accepted current statuses and Running
                // as the new status. The list is refreshed afterwards to show the change.
                act(selectedIds, "retry", operateName, new ETLStatusEnum[]{ETLStatusEnum.RUN_F, ETLStatusEnum.RUN_S, ETLStatusEnum.RUN_X}, ETLStatusEnum.Running);
                this.refreshBillList();
                break;
            case "nterminate":
                if (selectedIds == null || selectedIds.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EmrEtlRunningListPlugin_2", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                // Terminate accepts only RUN_R as the current status and passes Stopping as the
                // new status.
                act(selectedIds, "terminate", operateName, new ETLStatusEnum[]{ETLStatusEnum.RUN_R}, ETLStatusEnum.Stopping);
                this.refreshBillList();
                break;
            case "btn_emr_dilog":
            case "btn_emr_detail":
                if (selectedIds == null || selectedIds.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EmrEtlRunningListPlugin_2", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                // Log and detail views need exactly one row. An empty selection returns before
                // logging, while several rows only break, so the log step still runs.
                if (selectedIds.length > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据。", "EmrEtlTaskListPlugin_1", "epm-emr-formplugin", new Object[0]));
                    break;
                }

                // The record is looked up by the single selected row.
                QFilter nfilter = new QFilter("id", QCP.equals, selectedIds[0]);
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_etl_running_status", "id,deployid,deployid.id,status,task.id,state", new QFilter[]{nfilter});
                if (null == dynamicObject) {
                    getView().showTipNotification(ResManager.loadKDString("执行记录不存在或者已经被删除。", "EmrEtlRunningListPlugin_1", "epm-emr-formplugin", new Object[0]));
                    break;
                }

                // The emr-prefixed keys are mapped to the base plugin's keys before opening the
                // view. The log entry below therefore records the mapped key.
                if ("btn_emr_dilog".equals(operateKey)) {
                    operateKey = "btn_dilog";
                } else if ("btn_emr_detail".equals(operateKey)) {
                    operateKey = "btn_detail";
                }
                // The view is opened for the deployment of the run record, not for the run record
                // itself.
                showLogListView(dynamicObject.getLong("deployid.id"), operateKey, false);
                break;
        }
        // Runs after every handled or unhandled operation key, including refresh, whenever rows
        // are selected. The log targets the task entity using the selected runs' task ids. Two
        // runs of one task put that task id in pks twice.
        if (selectedIds != null && selectedIds.length > 0) {
            DynamicObjectCollection doc = QueryServiceHelper.query("epdm_etl_running_status", "task.id", new QFilter[]{new QFilter("id", QCP.in, selectedIds)});
            Object[] pks = doc.stream().map(o -> o.getLong("task.id")).toArray();
            writeLog("epdm_etl_running_status", "epdm_etl_task", new OpCodeInfo(operateKey, operateName), pks);
        }
    }

    /**
     * Refreshes on every close callback without checking its action id. This covers the task form
     * opened with "refresh_list".
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        this.refreshBillList();
    }


    /**
     * The four filter fields are cleared, but model and domain are kept. The list reloads only if
     * both are still set.
     */
    private void resetData() {
        getModel().setValue(TASK, null);
        getModel().setValue(DATAMODESRC, null);
        getModel().setValue(DATAMODETAR, null);
        getModel().setValue(STATUS, null);
        boolean passed = this.checkNotNull();
        if(!passed){
            return;
        }
        this.refreshBillList();
    }

    public void refreshBillList() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.getRealCount();
        // Selection is cleared so rows picked before the refresh do not stay selected. Styles are
        // reapplied afterwards because the refresh rebuilds the rows.
        billList.setClearSelection(true);
        billList.refresh();
        setListUnitStyle();
    }

    private void setListUnitStyle() {
        List<CellStyle> styles = new ArrayList<>();
        BillList billList = this.getView().getControl(BILLLISTAP);
        // Reads every row of the current list data and takes column index 4 as the state. Example:
        // rows 0 and 2 holding "F" get red text in their deployid_state cell. The new list
        // replaces all earlier cell styles.
        List<List<Object>> rows = (List<List<Object>>) billList.getQingData(0, billList.getCurrentListAllRowCollection().size()).get("rows");
        for (int i = 0; i < rows.size(); i++) {
            List<Object> objects = rows.get(i);
            String s = D.s(objects.get(4));
            if ("F".equals(s)) {
                CellStyle style = new CellStyle();
                style.setFieldKey("deployid_state");
                style.setRow(i);
                style.setForeColor("rgb(251,35,35)");
                styles.add(style);
            }
        }
        billList.setCellStyle(styles);
    }


    public long getModelId() {
        // Resolves the model id from the view and the plugin's model sign through the inherited
        // two-argument lookup.
        return getModelId(this.getView(), this.getModelSign());
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        BillList billList = this.getView().getControl(BILLLISTAP);
        // Only the task_number link is handled. It opens the task form in a new tab, in view mode,
        // for the task of the focused run row. If there is no focus row or its record is gone, the
        // form opens without a primary key.
        if ("task_number".equals(args.getFieldName())) {
            BaseShowParameter formShowParameter = new BaseShowParameter();
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), this.getBizAppId());
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.setFormId("epdm_etl_task");
            if (billList.getFocusRowPkId() != null) {
                QFilter nfilter = new QFilter("id", QCP.equals, billList.getFocusRowPkId());
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_etl_running_status", "id,deployid,deployid.id,status,task.id,state", new QFilter[]{nfilter});
                if (null != dynamicObject) {
                    formShowParameter.setPkId(dynamicObject.getLong("task.id"));
                    formShowParameter.setCustomParam("id", dynamicObject.getLong("task.id"));
                    formShowParameter.setStatus(OperationStatus.VIEW);
                }
            }
            formShowParameter.setCustomParam("isHasRight", true);
            formShowParameter.setHasRight(true);
            // Closing the task form calls back into closedCallBack, which reloads this list.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "refresh_list"));
            this.getView().showForm(formShowParameter);
        }
    }
}
