/*
 * List plugin for the template query page, showing the templates of the selected model filtered by
 * a catalog tree. List setup, model handling and tree handling are delegated to ListHelper and
 * TreeViewHelper, which are wired in through initialize, registerListener and propertyChanged. A
 * tree click sets the focus node and then rebinds the list. setFilter builds an id filter from the
 * model, the focus node and the all-children flag. Toolbar buttons refresh the list or open the
 * report publish dialog or the publish management tab, and the number link or a row double-click
 * opens the selected reports.
 */
package kd.epm.emr.formplugin.workbench.report;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.report.helper.OpenReportEditHelper;
import kd.epm.emr.business.workbench.report.TemplateQueryHelper;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.workbench.report.template.ListHelper;
import kd.epm.emr.formplugin.workbench.report.template.TreeViewHelper;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 模板查询列表
 */
public class EmrTemplateQueryListPlugin extends AbstractEmrBaseListPlugin
        implements TreeNodeClickListener, HyperLinkClickListener, ITemplateConstant {

    /**
     * Becomes true once afterCreateNewData has run and is exposed through getIsInit.
     */
    protected boolean isInit = false;

    protected static final String BTN_REFRESH = "btn_refresh";

    @Override
    public void initialize() {
        super.initialize();
        // 单据列表字段初始化
        ListHelper.initialize(this);
        // 目录树初始化
        TreeViewHelper.initialize(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ListHelper.registerListener(this);
        TreeViewHelper.registerListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化模型参数
        isInit = true;
        // isInit is set before this call, so getIsInit already returns true while
        // ListHelper.initModel runs.
        ListHelper.initModel(this);
        // The returned bean is not kept here; only the call itself matters at this point.
        initUserMemoryBean();

    }

    @Override
    public UserMemoryBean initUserMemoryBean() {
        // A supplier is passed instead of a built context, so ModelListHelper.createModelF7Ctx
        // runs only if UserQuerySelectHelper invokes it.
        return UserQuerySelectHelper.get(getView(), getModelSign(), ()-> ModelListHelper.createModelF7Ctx(getView()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ListHelper.propertyChanged(this, e);
        TreeViewHelper.propertyChanged(this, e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_REFRESH:
                refreshOper();
                break;
            case "btn_report_publish":
                // 报表发布
                openReportPublish();
                break;
            case "btn_report_publish_mnt":
                // 发布报表管理
                openReportPublishList();
                break;
            default:
                break;
        }
    }

    /**
     * The page id is this page's id plus the form id, so repeated clicks look up the same tab. If
     * the main view already holds that tab, it is activated. Otherwise a new main-tab list of
     * emr_report_publish_mnt over emr_report_publish bills is opened. sendFormAction is called on
     * the target view in both branches so its pending actions reach the client.
     */
    private void openReportPublishList() {
        String formId = "emr_report_publish_mnt";
        String pageId = getView().getPageId() + formId;

        IFormView mainPageView = getView().getMainView();
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView pageView = mainPageView.getView(pageId);
            pageView.activate();
            getView().sendFormAction(pageView);
        } else {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId(formId);
            listShowParameter.setBillFormId("emr_report_publish");

            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setPageId(pageId);
            listShowParameter.setShowTitle(false);

            listShowParameter.setCaption(ResManager.loadKDString("发布管理","EmrTemplateQueryListPlugin_2", "epm-emr-formplugin", new Object[0]));
            // The new tab is opened from the parent view, or from this view when there is no
            // parent.
            IFormView parentView = getView().getParentView();
            if (parentView == null) {
                parentView = getView();
            }
            parentView.showForm(listShowParameter);
            getView().sendFormAction(parentView);
        }
    }

    /**
     * A model must be selected first; otherwise a tip is shown and nothing opens. The publish form
     * opens modally in add-new status, with the model id and, when rows are selected, their
     * primary keys as a JSON list. On close, the callback key "openReportPublish" comes back to
     * this plugin.
     */
    private void openReportPublish() {
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ReportSchemeListPlugin_10", "epm-emr-formplugin", new Object[0]));
            return;
        }

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("emr_report_publish");
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        List<Long> ids = getBillList().getSelectedRows().stream().map(x -> {
            return (Long) x.getPrimaryKeyValue();
        }).collect(Collectors.toList());
        // The "selectedids" parameter is omitted entirely when nothing is selected, rather than
        // sent as an empty list.
        if (CollectionUtils.isNotEmpty(ids)) {
            showParameter.setCustomParam("selectedids", SerializationUtils.toJsonString(ids));
        }

        // 通过CloseCallBack,为弹出页面指定回调插件、以及回调标识
        CloseCallBack closeCallBack = new CloseCallBack(this, "openReportPublish");
        showParameter.setCloseCallBack(closeCallBack);

        // 设置弹出页面展现方式为模态
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setStatus(OperationStatus.ADDNEW);
        // 弹出页面打开单据详情
        getView().showForm(showParameter);
    }

    /**
     * 选择目录节点
     * <p>
     *     设置焦点节点，然后刷新列表
     * </p>
     *
     * @param evt TreeNodeEvent
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The model is read before the focus node changes and is then passed to the list rebind.
        Long modelId = ListHelper.getModel(this, false);
        String catalogId = (String) evt.getNodeId();
        // 设置焦点节点
        TreeViewHelper.setFocusNode(this, catalogId);
        // 切换体系或目录重新绑定单据列表数据
        ListHelper.refreshBillList(this, modelId);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("number".equals(fieldName)) {
            openReport();
        }
    }


    /**
     * The refresh button reads the model with getModel(this, true) and hands it back to
     * setModel(this, modelId, false); any reload happens inside ListHelper.
     */
    protected void refreshOper() {
        Long modelId = ListHelper.getModel(this, true);
        ListHelper.setModel(this, modelId, false);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // Cancelling stops the list's default double-click handling, so openReport is the only
        // action taken.
        evt.setCancel(true);
        openReport();
    }

    /**
     * 过滤
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 查询条件过滤
        Long modelId = ListHelper.getModel(this, false);
        Long catelogId = TreeViewHelper.getFocusNode(this);
        Boolean isAllChild = TreeViewHelper.isAllChild(this);
        // Catalog ids become the set of template ids that the list may show.
        List<Long> filterIds = TemplateQueryHelper.getCatalogQFilter(modelId, catelogId, isAllChild);
        if (CollectionUtils.isEmpty(filterIds)) {
            // With no ids the method adds id = -1 instead of an empty in-list, and returns before
            // the sort order is set.
            e.getQFilters().add(new QFilter("id", "=", -1));
            return;
        }
        QFilter filter= new QFilter("id", "in", filterIds);

        // The sort order is applied only on the path where ids exist.
        e.setOrderBy(OpenReportEditHelper.getListEntryOrderBy(true));
        e.getQFilters().add(filter);



    }

    @Override
    protected F7ParamContext getModelF7Param() {
        // The parent context is cast to ModelF7ParamContext, which assumes the superclass returns
        // that type. The entity number is then set to emr_workbench_reportlist for the model
        // picker.
        ModelF7ParamContext modelF7ParamContext = (ModelF7ParamContext) super.getModelF7Param();
        modelF7ParamContext.setEntityNumber("emr_workbench_reportlist");
        return modelF7ParamContext;
    }

    public boolean getIsInit() {
        return this.isInit;
    }

    /**
     * Sends the primary keys of the selected rows, the current model and the focused row id to
     * OpenReportEditHelper under the caption "报表查询". It always returns true.
     */
    protected boolean openReport() {
        List<Long> ids = getBillList().getSelectedRows().stream().map(x -> {
            return (Long) x.getPrimaryKeyValue();
        }).collect(Collectors.toList());
        Long modelId = ListHelper.getModel(this, false);
        OpenReportEditHelper.openReportFromTemplateListPage(modelId, this.getView(), ids, ResManager.loadKDString("报表查询", "EmrTemplateQueryListPlugin_1", "epm-emr-formplugin", new Object[0]), this.getBillList().getFocusRowPkId());
        return true;
    }
}
