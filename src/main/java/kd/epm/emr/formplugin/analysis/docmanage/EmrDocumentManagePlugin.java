/*
 * List plugin for the document list. It limits the bill list to the chosen model and to the
 * current workbench catalog, and it reloads the list when the model changes or the upload dialog
 * closes. Toolbar clicks and confirmation callbacks go to ManageToolAreaHelper, but clicks go
 * there only after a permission check for each button. initialize registers setFilter on the bill
 * list, so each load of the list passes through setFilter, which adds the model and catalog
 * conditions. refreshBillList clears the selection, replaces the list's filter parameter unless it
 * is given null, and then reloads.
 */
package kd.epm.emr.formplugin.analysis.docmanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogDto;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.analysis.docmanage.manage.ManageFilterAreaHelper;
import kd.epm.emr.formplugin.analysis.docmanage.manage.ManageToolAreaHelper;
import kd.epm.emr.formplugin.workbench.page.WorkbenchDocumentManageHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public class EmrDocumentManagePlugin extends AbstractEmrBaseListPlugin implements TreeNodeClickListener {

    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(EmrDocumentManagePlugin.class);

    /**
     * Control key of the document bill list; each list access in this class uses it.
     */
    public static final String BILLLISTAP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        ManageFilterAreaHelper.initialize(this);
        BillList billList = getView().getControl(BILLLISTAP);
        // Because of this registration, setFilter runs on every list load, including loads started
        // by refreshBillList.
        billList.addSetFilterListener(this::setFilter);//添加过滤
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl("model");
        // This plugin itself receives the before-F7 event of the model field.
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Loads the list once with the initial model, then resets the workbench controls.
        refreshBillList();
        WorkbenchDocumentManageHelper.resetControl(this);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // This FilterParameter only holds a temporary list; its filters are appended to the
        // event's filters and are never set on the list.
        FilterParameter fp = new FilterParameter();
        List<QFilter> qFilters = fp.getQFilters();
        // The list is always limited to the current model id, even when that id is 0 and no model
        // is chosen.
        qFilters.add(new QFilter("model", "=", getModelId()));

        WorkbenchCatelogDto workbenchCatelogDto = WorkbenchDocumentManageHelper.getWorkbenchCatelog(getView());
        // The catalog condition is added only when a catalog is selected; otherwise every document
        // of the model shows.
        if (workbenchCatelogDto != null) {
            qFilters.add(new QFilter("parentid", "=", workbenchCatelogDto.getId()));
        }

        e.getQFilters().addAll(qFilters);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only a change to the model field reloads the list.
        if (key.equals("model")) {
            refreshBillList();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        //权限控制
        if (!ManageToolAreaHelper.checkPermissionByBtn(this, evt.getItemKey())) return;

        // Reached only when the permission check for this button passes.
        ManageToolAreaHelper.itemClick(this, evt);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        ManageToolAreaHelper.confirmCallBack(this, evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object id = evt.getReturnData();
        switch (actionId) {
            case "emr_doc_uploads":
                // A success notice appears only when the upload dialog returns data, but the list
                // is refreshed in both cases.
                if (id != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("上传成功。", "EmrDocumentManagePlugin_25", "epm-emr-formplugin", new Object[0]));
                }
                // 刷新分录部分数据
                refreshBillList();
                break;
            default:
                break;
        }
    }

    /**
     * 检查模型信息
     */
    public void checkModel() {
        // A model id of 0 throws a business exception with a localized prompt to choose a model,
        // which stops the caller.
        long modelId = getModelId();
        if (modelId == 0L) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "EmrDocumentManagePlugin_1", "epm-emr-formplugin", new Object[0]));
        }
    }

    /**
     * 获取所有选中的文档行
     */
    public List<Long> getSelectRows() {
        BillList billList = getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            // An empty selection gives a new empty list, not null.
            return new ArrayList<>(1);
        }
        Object[] ids = selectedRows.getPrimaryKeyValues();
        // Primary keys are converted with TypeUtils.convertToLong and keep the order of the
        // selection.
        return Arrays.stream(ids).map(m -> TypeUtils.convertToLong(m)).collect(Collectors.toList());
    }

    /**
     * 刷新单据列表
     */
    public void refreshBillList() {
        // An empty filter list replaces the list's filter parameter with no extra conditions;
        // setFilter still adds the model and catalog conditions when the list reloads.
        refreshBillList(new ArrayList(1));
    }

    public void refreshBillList(List<QFilter> qfs) {
        BillList billList = getView().getControl(BILLLISTAP);
        // The selection is cleared before the reload so rows chosen in the old result do not carry
        // over.
        billList.clearSelection();
        FilterParameter fp = new FilterParameter();
        // null keeps the list's current filter parameter, while any non-null list, even an empty
        // one, replaces it.
        if (qfs != null) {
            fp.setQFilters(qfs);
            billList.setFilterParameter(fp);
        }
        billList.refresh();
    }

}
