/*
 * Lists extraction tasks beside a tree of models and their business models. setFilter limits the
 * list to tasks under the focused tree node, or under every model that passes the model F7 filter,
 * and always adds status "2". To start a task, beforeItemClick checks execute permission on the
 * target data model's system, or record permission on the task. itemClick then requires exactly
 * one selected row and opens a modal start form. Its "startbtn" close callback turns the returned
 * map into run parameters and submits them. The "number" hyperlink opens the task in a new tab,
 * and its "fresh" callback refreshes the list.
 */
package kd.epm.emr.formplugin.etl;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.etl.EmrEtlHelper;
import kd.epm.emr.formplugin.AbstractEmrTreeListF7Plugin;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.business.model.bizmodel.f7.ModelBizModelTreeBuilder;
import kd.epm.epbs.business.model.bizmodel.f7.ModelBizModelTreeContext;
import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epdm.business.dataperm.EpdmBizDataPermHandler;
import kd.epm.epdm.business.dataperm.context.EpdmBizTreeListPermContext;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.common.enums.ETLStatusEnum;

public class EmrEtlTaskListPlugin extends AbstractEmrTreeListF7Plugin<ModelBizModelTreeContext> implements LeftTreeSearch {
    private static final Log log = LogFactory.getLog(EmrEtlTaskListPlugin.class);

    public static final String BILLLISTAP = "billlistap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks reach both beforeItemClick and itemClick below.
        String[] endTreeBgItemFields = {"toolbarap"};
        addItemClickListeners(endTreeBgItemFields);
    }


    /**
     * The empty override means the base button permission check does not run for this list. Start
     * permission is checked in beforeItemClick instead.
     */
    @Override
    public void checkOperationPerm(String btnKey) {
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if (!"startbtn".equals(key)) {
            return;
        }
        //预检查，目标模型对应体系是否授权，没有授权不允许启动任务
        DynamicObject task = getFirstFromSelectedRows();
        boolean checkWithModel = false;
        if (task != null) {
            // The target data model id is mapped to a main id. A missing entry is treated as a
            // target outside any system.
            Map<Long, Long> dataModelMainIdMap = DataModelHelper.getDataModelMainIdMap(Collections.singleton(task.getLong("datamodetar.id")));
            Long dataModelId = dataModelMainIdMap.get(task.getLong("datamodetar.id"));
            if (dataModelId != null) { //目标模型在体系内
                DynamicObject bizmodel = QueryServiceHelper.queryOne("emr_bizmodel", "id,model.id,model.name,datamodelid", new QFilter[]{new QFilter("datamodelid", "=", dataModelId)});
                if (bizmodel != null) {
                    checkWithModel = true;
                    // The user passes with root permission on the system or with the named
                    // permission item on "emr_etl_task_info". Otherwise the start is cancelled.
                    if (!ModelPermHelper.isUserHasRootPermByModel(bizmodel.getLong("model.id"), AppTypeEnum.EMR) &&
                            !ModelPermHelper.checkPermission(bizmodel.getLong("model.id"), AppTypeEnum.EMR.getAppNum(), "emr_etl_task_info", "4ECHTO02WNFR")) {
                        getView().showTipNotification(ResManager.loadKDString("目标模型“%1$s”没有采集任务的执行权限，无法执行采集任务，请先授予“%2$s”体系的执行权限。", "EmrEtlTaskListPlugin_9", "epm-emr-formplugin", task.getString("datamodetar.number"), bizmodel.getString("model.name")));
                        evt.setCancel(true);
                    }
                }
            }
            // checkWithModel also stays false when no "emr_bizmodel" row matches the main id, so
            // that case also falls back to record permission.
            if (!checkWithModel) { //目标模型不在体系内时，需要有数据权限才可以执行采集任务
                if (!checkTaskPermission(task.getLong("id"))) {
                    getView().showTipNotification(ResManager.loadKDString("目标模型“%1$s”不在管报体系内，需要授予采集任务“%2$s”的业务记录使用权才可执行采集。", "EmrEtlTaskListPlugin_10", "epm-emr-formplugin", task.getString("datamodetar.number"), task.getString("number")));
                    evt.setCancel(true);
                }
            }
        }

    }

    /**
     * Asks for the read-write permitted ids of "epdm_etl_task", with the creator field mapped to
     * "creater_id". A result with full permission passes any task; otherwise the id must be in the
     * returned collection.
     */
    private boolean checkTaskPermission(Long taskId) {
        Map<String, String> customPram = new HashMap<>(8);
        customPram.put("bizNum", "epdm_etl_task");
        customPram.put("creator_id", "creater_id");

        BizTreeListPermContext permContext = new EpdmBizTreeListPermContext("epdm_etl_task", DataPermTypeEnum.READ_WRITE);
        permContext.setCustomParam(customPram);
        permContext.setHandler(new EpdmBizDataPermHandler());
        PermCollectionResult result = BizDataPermHelper.getBizIds(permContext, null);
        if (!result.isHasAllPerm()) {
            return result.getCollection().contains(taskId);
        }
        return true;
    }

    /**
     * Builds the tree over "epbs_model" using the same model F7 filter that setFilter uses. Only
     * business models with enable = "1" are included.
     */
    @Override
    protected ModelBizModelTreeContext getDynamicTreeContext() {
        ModelBizModelTreeContext modelBizModelTreeContext = new ModelBizModelTreeContext("epbs_model");

        modelBizModelTreeContext.setModelQFilter(getModelF7Param().genQFilter());

        modelBizModelTreeContext.setBizModelQFilter(new QFilter("enable", "=", "1"));
        return modelBizModelTreeContext;
    }

    protected AbstractTreeBuilder getTreeBuilder(DynamicTreeContext context) {
        return new ModelBizModelTreeBuilder((ModelBizModelTreeContext) context);
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        TreeView tree = getView().getControl("treeviewap");
        QFilter qFilter = null;
        //按选中的树节点过滤抽取任务
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        // "#" and "root" skip node filtering. Any other focused node is filtered by its id and
        // node type. A node missing from the cached tree falls through to the all-models filter
        // below.
        if (!"#".equals(focusNodeId) && !"root".equals(focusNodeId)) {
            TreeNode root = ModelBizModelTreeBuilder.getRootWithCache(tree);
            if (root != null) {
                TreeNode treeNode = root.getTreeNode(focusNodeId);
                if (treeNode != null) {
                    qFilter = EmrEtlHelper.getDmTaskQueryFilter(Lists.newArrayList(LongUtil.toLong(focusNodeId)), treeNode.getType(), false);
                }
            }
        }

        //如果没有选中节点，则查询所有有权的抽取任务。
        if (qFilter == null) {
            // With no usable node, the filter covers the ids of every permitted model with node
            // type "1". If there is no model, an id = 0 filter is used rather than leaving the
            // list unfiltered.
            DynamicObjectCollection modelDoc = QueryServiceHelper.query("epbs_model", "id", new QFilter[]{getModelF7Param().genQFilter()});
            if (CollectionUtils.isNotEmpty(modelDoc)) {
                qFilter = EmrEtlHelper.getDmTaskQueryFilter(modelDoc.stream().map(k -> k.getLong("id")).collect(Collectors.toList()), "1", false);
            } else {
                qFilter = new QFilter("id", "=", 0L);
            }
        }
        e.getQFilters().add(qFilter);
        // The status "2" condition is added in every case, on top of the tree filter.
        e.getQFilters().add(new QFilter("status", "=", "2"));

    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        ListSelectedRowCollection selectedRows = getSelectedRows();

        Object[] selectedIds = selectedRows.getPrimaryKeyValues();
        String key = evt.getItemKey();
        switch (key) {
            case "startbtn": {
                // Zero or two selected rows both give the tip, and no start form is opened.
                if (selectedIds.length != 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EmrEtlTaskListPlugin_1", "epm-emr-formplugin"));
                    break;
                }
                showVoucherCollectionPage();
                break;
            }
            case "refresh": {
                refreshBillList();
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // The returned map holds "id" plus one value per run parameter, keyed by the parameter's
        // number. For example, {id: 7, p1: "x"} gives task 7 and sets "value" = "x" on the config
        // item numbered p1. A code of 200 counts as success.
        if ("startbtn".equals(actionId) && returnData != null) {
            EtlRunningConfigService runningConfigService = new EtlRunningConfigService();
            Map map = (Map) returnData;
            RunningConfig conf = new RunningConfig();
            long id = D.l(map.remove("id"));
            conf.setTaskId(id);
            List<Map<String, Object>> list = EPDMETLTaskHelper.getParamConfigById(id, item -> {
                Map fieldMap = (Map) item;
                Object number = fieldMap.get("number");
                Object val = map.get(number);
                fieldMap.put("value", val);
            });
            String s = conf.listToParams(list);
            conf.setParams(s);
            RunningStatus runningStatus = runningConfigService.setRunningParams(conf);
            if (200 == runningStatus.getCode()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("任务启动成功。", "EmrEtlTaskListPlugin_5", "epm-emr-formplugin"));
            } else {
                String format = String.format(ResManager.loadKDString("任务启动失败：%1$s", "EmrEtlTaskListPlugin_6", "epm-emr-formplugin"), runningStatus.getMessage());
                this.getView().showErrorNotification(format);

            }

        }
        // Any non-null return data refreshes the list, including right after a start.
        if (returnData != null) {
            refreshBillList();
        }
        if ("fresh".equals(actionId)) { //任务页面关闭后的回调，刷新billlist
            refreshBillList();
        }
    }

    public void refreshBillList() {
        BillList billList = getView().getControl(BILLLISTAP);
        billList.getRealCount();
        // Selection is cleared so rows chosen before the refresh do not stay selected.
        billList.setClearSelection(true);
        billList.refresh();
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        // The default link action is cancelled, and the task form "epdm_etl_task" is opened in
        // view mode in a new tab. Its page id is this page's id followed by the row key, so it
        // differs per row.
        if ("number".equals(fieldName)) {
            args.setCancel(true);
            BaseShowParameter formShowParameter = new BaseShowParameter();
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), this.getBizAppId());
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.setFormId("epdm_etl_task");
            formShowParameter.setHasRight(true);
            if (getFocusRowPkId() != null) {
                formShowParameter.setPkId(getFocusRowPkId());
                formShowParameter.setPageId(getView().getPageId() + getFocusRowPkId());
                formShowParameter.setCustomParam("id", getFocusRowPkId());
                formShowParameter.setStatus(OperationStatus.VIEW);
            }
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "fresh"));
            this.getView().showForm(formShowParameter);
        }
    }


    /**
     * Opens the modal start form only for a task in Deployed status; any other status shows an
     * error and returns. The "startbtn" callback hands the form's result to closedCallBack.
     */
    public void showVoucherCollectionPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("epdm_vouchercollection");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCaption(ResManager.loadKDString("任务启动", "EmrEtlTaskListPlugin_2", "epm-emr-formplugin"));
        showParameter.setCustomParam("source", "emr");
        DynamicObject task = getFirstFromSelectedRows();
        if (null != task) {
            String status = D.s(task.get("status"));
            if (!ETLStatusEnum.Deployed.getNumber().equals(status)) {
                String msg = String.format(ResManager.loadKDString("当前选择的任务状态为【%s】，不满足执行条件。", "EmrEtlTaskListPlugin_3", "epm-emr-formplugin"), ETLStatusEnum.getName(status));
                getView().showErrorNotification(msg);
                return;
            }
            long id = D.l(task.get("id"));
            showParameter.setCustomParam("id", id);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "startbtn"));
        // A failed operation-log write is only logged as a warning, so the start form still opens.
        try {
            writeLog(new OperationTypeInfo("starttask", new MultiLangEnumBridge("启动任务", "EmrEtlTaskListPlugin_8", "epm-emr-formplugin")), null);
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
        getView().showForm(showParameter);
    }

    /**
     * Loads only the listed fields of the first selected task and returns null when nothing is
     * selected. Both the permission check and the start form rely on it.
     */
    public DynamicObject getFirstFromSelectedRows() {
        BillList billList = getView().getControl(BILLLISTAP);
        Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
        if (null == selectedIds || selectedIds.length == 0)
            return null;
        QFilter filter = new QFilter("id", "=", selectedIds[0]);
        String selectProperties = "id,number,status,run_type,datamodetar.id,datamodetar.number";
        DynamicObject task = BusinessDataServiceHelper.loadSingle("epdm_etl_task", selectProperties, new QFilter[]{filter});

        return task;
    }
}
