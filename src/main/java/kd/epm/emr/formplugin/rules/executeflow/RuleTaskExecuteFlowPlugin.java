/*
 * Drives the editing page of a rule execution task. It filters the F7 pickers, seeds the parameter
 * dimensions of a new task, and hands front-end custom events, toolbar clicks and field changes to
 * a RuleTaskExecuteFlowPluginManager that is built on first use. It also reacts to the results of
 * the dialogs it opens. The page cache is the shared state: while cache_is_selectnode or
 * cache_is_init is set, field changes do not mark the page modified, and cache_lockid records the
 * task whose modify mutex was taken so that beforeClosed can release it. Execution runs in three
 * steps: openExecuteTask, then the execute_param callback that starts a background job when the
 * task has parameter rows, then the task_execute callback that reports the result.
 */
package kd.epm.emr.formplugin.rules.executeflow;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.etl.EmrEtlHelper;
import kd.epm.emr.business.rules.ruletask.constant.RuleExecuteConstants;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.job.RuleExecuteTask;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskCustomContext;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskExecuteUtil;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskNodeCustomBuilder;
import kd.epm.emr.business.template.tree.TplTreeF7Context;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.util.FunctionSerializable;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.RuleTreeBuilder;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MutexServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * 规则执行任务表单插件
 */
public class RuleTaskExecuteFlowPlugin extends AbstractEmrBaseListPlugin {

    /**
     * Set only inside getManager, which builds it on first use once the view, model and page cache
     * exist; every delegate call in this class goes through that getter.
     */
    private RuleTaskExecuteFlowPluginManager manager;

    public RuleTaskExecuteFlowPluginManager getManager() {
        if (manager == null) {
            manager = new RuleTaskExecuteFlowPluginManager(getView(), getModel(), getPageCache());
        }
        return manager;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Narrows each F7 picker by its control key: the dimension pickers of the main and sub-task
     * grids, the sub-task picker and the ETL task picker. Any other key adds no filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 设置f7的过滤条件
        long modelId = getModelId();
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        Long domainId = LongUtil.toLong(getModel().getValue("domain_id"));
        String contorlKey = ((Control) evt.getSource()).getKey();
        // A dimension picker offers the domain's dimensions, minus those whose type is in
        // DIM_TYPE_IGNORES and minus those already chosen in any row of the same grid, so a
        // dimension can appear only once per grid. Example: the domain has dimensions 1, 2 and 3
        // and a row holds 2, so the picker offers 1 and 3. The row being edited counts too, so its
        // own current dimension is left out.
        if ("taskdim".equals(contorlKey) || "subtask_taskdim".equals(contorlKey)) {
            // 不允许有重复的维度，加忽略的维度
            Set<Long> ignoreDimIds = getModel().getEntryEntity("taskdim".equals(contorlKey) ? "taskparamentity" : "subtaskenttry")
                    .stream().map(e -> e.getDynamicObject(contorlKey))
                    .filter(Objects::nonNull)
                    .map(e -> e.getLong("id"))
                    .collect(Collectors.toSet());
            List<Long> dimensions = emrModelCache.getBizModelDomainById(domainId).getDimensions().stream()
                    .filter(d -> !EmrRuleConstant.DIM_TYPE_IGNORES.contains(emrModelCache.getDimTypeByDimensionId(d).getDimTypeEnum()) && !ignoreDimIds.contains(d))
                    .collect(Collectors.toList());
            QFilter qFilter = new QFilter("model", "=", modelId).and("id", "in", dimensions);
            evt.addCustomQFilter(qFilter);
        } else if ("subtask".equals(contorlKey)) {
            // Sub-task candidates are the enabled tasks of the same model and domain. When the
            // page was opened for an existing task, that task is excluded so it cannot be chosen
            // as its own sub-task.
            QFilter qFilter = new QFilter("model", "=", modelId).and("domain", "=", domainId).and("status", "=", StatusEnum.ENABLE.getCode());
            Long taskId = LongUtil.toLong(getFormCustomParam("taskId"));
            if (IDUtils.isNotNull(taskId)) {
                qFilter.and("id", "!=", taskId);
            }
            evt.addCustomQFilter(qFilter);
        } else if ("eltlask".equals(contorlKey)){
            // 关联的etl任务
            QFilter filter = EmrEtlHelper.getDmTaskFilterByDomainId(domainId, false);
            // Only ETL tasks with status code "2" are offered, on top of the domain filter built
            // by EmrEtlHelper.
            filter.and("status", "=", "2");
            evt.addCustomQFilter(filter);
        }
    }

    /**
     * Copies the model and domain form params into the model and sets the merge type and business
     * label through the manager. It then either seeds the parameter grid for a new task or
     * requests the edit mutex for an existing one. The model and domain params are cast straight
     * to Long, so they must be passed as Long values.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 新增页面，设置父模型和主数据集
        Long modelId = (Long) getFormCustomParam("model");
        Long domainId = (Long) getFormCustomParam("domain");
        Long taskId = LongUtil.toLong(getFormCustomParam("taskId"));
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(domainId);
        getModel().setValue("model", modelId);
        getModel().setValue("domain", domainId);
        // 设置合并方式
        getManager().initMergeType(domainBean.isConsolidation());
        // 设置业务调度标签
        getManager().updateBizLabel(null);
        getView().setEnable(true, "tasknumber");
        // 新建任务时初始化参数维度列表，已有任务则校验能否修改
        if (taskId == 0L) {
            List<Long> dimensions = domainBean.getDimensions().stream()
                    .filter(d -> !EmrRuleConstant.DIM_TYPE_IGNORES.contains(emrModelCache.getDimTypeByDimensionId(d).getDimTypeEnum())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(dimensions)) {
                getModel().batchCreateNewEntryRow("taskparamentity", dimensions.size());
                int rowIndex = 0;
                for (Long dimId : dimensions) {
                    getModel().setValue("taskdim", dimId, rowIndex);
                    // 必录维度类型必录；合并报表下过程维也必录
                    DimTypeBean dimTypeBean = emrModelCache.getDimTypeByDimensionId(dimId);
                    // A row is required when its dimension type's value is in REQUIRE_DIMS, or
                    // when the domain is a consolidation domain and the dimension is of the
                    // Process type. A dimension with no type bean is left optional.
                    getModel().setValue("taskrequire", dimTypeBean != null && (RuleExecuteConstants.REQUIRE_DIMS.contains(
                                    dimTypeBean.getDimTypeEnum().getValue()) ||
                            (domainBean.isConsolidation() && dimTypeBean.getDimTypeEnum() == DimTypeEnum.Process)),
                            rowIndex);
                    rowIndex++;
                }
            }
        } else {
            // For an existing task the edit mutex is requested; if that fails, the save, enable,
            // disable and execute buttons are disabled.
            vaildCanModify(taskId);
        }
        getView().setVisible(true, "taskflex");
        // 隐藏节点容器
        getView().setVisible(false, "nodeflex");
    }

    /**
     * The keys registered here must match the cases handled in itemClick, beforeF7Select and
     * click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap", "containertool", "ruletoolbarap");
        addF7SelectListener(this, "taskdim", "subtask", "eltlask", "subtask_taskdim");
        addClickListeners("taskmember", "rulenumber", "subtask_taskmember");
    }

    /**
     * 接受前端自定义事件
     *
     * @param evt 事件参数
     */
    public void customEvent(CustomEventArgs evt) {
        // 处理事件
        String eventName = evt.getEventName();
        // Event names are compared with the names of the ResponseType constants. The args are
        // parsed as one JSON object and passed whole to the manager, and an event name with no
        // matching branch is ignored.
        String eventArgs = evt.getEventArgs();
        JSONObject param = JSONObject.parseObject(eventArgs);
        if (eventName.equals(RuleExecuteConstants.ResponseType.DATA_NODE_SELECT.name())) {
            getManager().selectNode(param);
        } else if (eventName.equals(RuleExecuteConstants.ResponseType.DATA_SAVE.name())) {
            // Saving proceeds only when the manager's checkTask accepts the payload. The log entry
            // uses the tasknumber read from the model after the save.
            if (getManager().checkTask(param)) {
                getManager().saveTask(param);
                writeLog(OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber((String) getModel().getValue("tasknumber")));
            }
        } else if (eventName.equals(RuleExecuteConstants.ResponseType.DATA_ERROR_MESSAGE.name())) {
            getManager().showErrorMessage(param);
        } else if (eventName.equals(RuleExecuteConstants.ResponseType.DATA_INIT.name())) {
            // DATA_INIT loads the task named by the taskId form param into the page.
            Long taskId = LongUtil.toLong(getFormCustomParam("taskId"));
            getManager().initData(taskId);
        } else if (eventName.equals(RuleExecuteConstants.ResponseType.DATA_CHANGE.name())) {
            // A change reported by the front end marks the page modified, and that flag later
            // gates refresh, execute and close.
            getManager().setModify(true);
        } else if (eventName.equals(RuleExecuteConstants.ResponseType.DATA_NODE_GENERATE.name())) {
            getManager().requestAddNode(param);
        } else if (eventName.equals(RuleExecuteConstants.ResponseType.DATA_CHILDNODE_ADD.name())) {
            getManager().requestChildNodeAdd(param);
        }
    }

    /**
     * 处理工具栏点击事件
     *
     * @param evt 点击信息
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The taskId here comes from the form params, so it is the id the page was opened with,
        // not the taskid field of the model.
        Long taskId = LongUtil.toLong(getFormCustomParam("taskId"));
        switch (itemKey) {
            // 处理保存
            case "bar_save":
                // Save goes through requestUpdateCurrentNode with true; the name-change path in
                // propertyChanged calls the same method with false.
                getManager().requestUpdateCurrentNode(true);
                break;
            // 处理刷新
            case "bar_refresh":
                // Refresh does nothing on a page without a task id. With unsaved changes it asks
                // first, and the confirm_refresh branch of confirmCallBack does the reload;
                // otherwise it requests the mutex again and reloads at once.
                if (IDUtils.isNotNull(taskId)) {
                    if (getManager().isModify()) {
                        getView().showConfirm(ResManager.loadKDString("存在未保存的内容，是否刷新？",
                                        "RuleTaskExecuteFlowPlugin_1", "epm-emr-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_refresh", this));
                    } else {
                        vaildCanModify(taskId);
                        getManager().initData(taskId);
                        getView().showSuccessNotification(ResManager.loadKDString("刷新成功",
                                "RuleTaskExecuteFlowPlugin_2", "epm-emr-formplugin", new Object[0]));
                    }
                }
                break;
            // 处理启用
            case "bar_enable":
                // Enabling locks the task number field and disabling unlocks it. The log is
                // written right after the manager call, because that call returns nothing to
                // check.
                getManager().upateRuleTaskStatus(RuleStatusEnum.ENABLE);
                getView().setEnable(false, "tasknumber");
                writeLog(OperationTypeEnum.ENABLE, null);
                break;
            case "bar_disable":
                // 停用
                getManager().upateRuleTaskStatus(RuleStatusEnum.DISABLE);
                getView().setEnable(true, "tasknumber");
                writeLog(OperationTypeEnum.DISABLE, null);
                break;
            case "bar_execute":
                // 执行任务
                if (getManager().isModify()) {
                    getView().showTipNotification(ResManager.loadKDString("存在未保存的内容，请先保存。",
                            "RuleTaskExecuteFlowPlugin_3", "epm-emr-formplugin", new Object[0]));
                } else {
                    openExecuteTask();
                }
                break;
            case "bar_executelog":
                // 执行日志
                getManager().openTaskExecuteLogView();
                break;
            case "bar_close":
                if (getManager().isModify()) {
                    getView().showConfirm(ResManager.loadKDString("存在未保存的内容，是否关闭？",
                                    "RuleTaskExecuteFlowPlugin_4", "epm-emr-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_close", this));
                } else {
                    getView().close();
                }
                break;
            // 新建节点-选择节点类型
            case "addnodetype":
                openNodeTypeF7();
                break;
            case "addrule":
                // The addrule toolbar item opens the same rule picker as clicking the rulenumber
                // field.
                openRuleF8();
                break;
            default:
                break;
        }
    }

    /**
     * 属性发生变化
     *
     * @param e 属性变化event
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String actionName = e.getProperty().getName();
        // Any field change other than taskstatus marks the page modified, unless
        // cache_is_selectnode or cache_is_init reads "true". Boolean.parseBoolean treats a missing
        // flag as false.
        String cacheIsSelectNode = getPageCache().get("cache_is_selectnode");
        String cacheIsInit = getPageCache().get("cache_is_init");
        if (!Boolean.parseBoolean(cacheIsSelectNode) && !Boolean.parseBoolean(cacheIsInit)
                && !"taskstatus".equals(actionName)) {
            getManager().setModify(true);
        }
        // Only the first entry of the change set is read, so newValue is the new value of the
        // first changed row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (actionName) {
            case "taskname":
            case "nodename":
                // 名称变化时，更新当前节点
                if (!Boolean.parseBoolean(getPageCache().get("cache_is_selectnode"))) {
                    getManager().requestUpdateCurrentNode(false);
                }
                break;
            case "rulenumber":
                // Clearing the rule number on the selected rule row also clears that row's rule id
                // and name; with no row selected, nothing else is cleared.
                if (newValue == null || "".equals(newValue)) {
                    Integer rowIndex = getManager().getSelectRowIndex("ruleentry");
                    if (rowIndex != null) {
                        getModel().setValue("ruleid", null, rowIndex);
                        getModel().setValue("rulename", null, rowIndex);
                    }
                }
                break;
            case "subtask":
                // 清除子任务分录数据
                if (newValue == null) {
                    // Clearing the sub-task empties the sub-task parameter grid, and choosing one
                    // lets the manager rebuild it. The advanced panel is then shown only while
                    // subtask_id holds an id that IDUtils.isNotNull accepts.
                    getModel().deleteEntryData("subtaskenttry");
                } else {
                    getManager().dealSubTaskChange();
                }
                getView().setVisible(IDUtils.isNotNull(LongUtil.toLong(getModel().getValue("subtask_id"))), "subtask_advconap");
                break;
            case "container_nodenumber":
            case "container_nodename":
                // 同步容器节点编码、名称
                getManager().dealNodeContainerNumberNameChange(actionName);
                break;
            case "eltlask":
                // 清除etl分录数据
                if (newValue == null) {
                    getModel().deleteEntryData("etltaskenttry");
                } else {
                    getManager().dealEtlTaskChange();
                }
                break;
            case "taskmember":
            case "subtask_taskmember":
                // An emptied member field also clears its hidden companion field on the selected
                // row of the matching grid. RuleTaskExecuteUtil derives the companion's key from
                // the member key.
                if (newValue == null || "".equals(newValue)) {
                    String memEntityName;
                    String memHiddenKey;
                    if ("taskmember".equals(actionName)) {
                        memEntityName = "taskparamentity";
                        memHiddenKey = RuleTaskExecuteUtil.getHiddenControlKey("taskmember");
                    } else {
                        memEntityName = "subtaskenttry";
                        memHiddenKey = RuleTaskExecuteUtil.getHiddenControlKey("subtask_taskmember");
                    }
                    Integer memRowIndex = getManager().getSelectRowIndex(memEntityName);
                    if (memRowIndex != null) {
                        getModel().setValue(memHiddenKey, null, memRowIndex);
                    }
                }
                break;
            case "taskdim":
            case "subtask_taskdim":
                String entityName;
                String memberName;
                if ("taskdim".equals(actionName)) {
                    entityName = "taskparamentity";
                    memberName = "taskmember";
                } else {
                    entityName = "subtaskenttry";
                    memberName = "subtask_taskmember";
                }
                // Changing a dimension makes the row's members stale, so both the visible member
                // field and its hidden companion are cleared on the selected row.
                Integer selectRowIndex = getManager().getSelectRowIndex(entityName);
                if (selectRowIndex != null) {
                    getModel().setValue(memberName, null, selectRowIndex);
                    getModel().setValue(RuleTaskExecuteUtil.getHiddenControlKey(memberName), null, selectRowIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 处理点击事件
     *
     * @param evt 点击事件参数
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String contorlKey = ((Control) evt.getSource()).getKey();
        switch (contorlKey) {
            case "taskmember":
            case "subtask_taskmember":
                // The callback id tells closedCallBack which grid to fill: taskmember_select for
                // the main grid and subtask_memberselect for the sub-task grid.
                getManager().openTaskDimF7(contorlKey, new CloseCallBack(this, contorlKey.equals("taskmember") ?
                        "taskmember_select" : "subtask_memberselect"));
                break;
            case "rulenumber":
                openRuleF8();
                break;
            default:
                break;
        }
    }

    /**
     * 弹窗关闭后回调事件
     *
     * @param evt 回调参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // Each action id matches the CloseCallBack set when its dialog was opened in this class,
        // and the return data is cast to the type that dialog hands back.
        switch (evt.getActionId()) {
            case "taskmember_select":
            case "subtask_memberselect":
                getManager().setTaskMember(evt.getActionId(), (MultiF7Result) returnData);
                break;
            case "closeback_rule_select":
                getManager().dealRuleSelect((DynamicObjectCollection) returnData);
                break;
            case "closeback_nodetype_select":
                getManager().dealNodeTypeSelect((DynamicObjectCollection) returnData);
                break;
            case "execute_param":
                if (returnData instanceof Map) {
                    // The parameter dialog returns, for each key, a list of id and string pairs.
                    // The map is serialised to JSON for the job and also saved as the task's
                    // parameter log.
                    Map<String, List<Pair<Long, String>>> input = (Map) evt.getReturnData();
                    if (input != null) {
                        Long taskId = LongUtil.toLong(getModel().getValue("taskid"));
                        // The running state is checked again because time has passed while the
                        // parameter dialog was open. If a run has started meanwhile, nothing is
                        // launched.
                        if (RuleTaskHelper.isTaskRunning(taskId)) {
                            getView().showTipNotification(ResManager.loadKDString("当前任务正在执行，请稍后再试，详情请查看执行日志。",
                                    "RuleTaskExecuteFlowPlugin_9", "epm-emr-formplugin", new Object[0]));
                            return;
                        }
                        // The job runs RuleExecuteTask with the model, domain and task ids plus
                        // the JSON parameters. It can be stopped or sent to the background, and
                        // its result comes back through the task_execute callback.
                        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
                        realTimeJobBuilder.setCanStop(true)
                                .setJobInfoCanStop(true)
                                .setShowClose(true)
                                .setCanBackground(true)
                                .setJobTitle(ResManager.loadKDString("任务执行", "RuleTaskExecuteFlowPlugin_11", "epm-emr-formplugin", new Object[0]))
                                .setTaskClassName(RuleExecuteTask.class.getName())
                                .addCustomParams("modelId", getModelId())
                                .addCustomParams("domainId", LongUtil.toLong(getModelValue("domain_id")))
                                .addCustomParams("taskId", taskId)
                                .addCustomParams("params", ObjectSerialUtil.toJson(input))
                                .showForm(this, new CloseCallBack(this, "task_execute"));
                        // The parameter log is saved once the job form has been requested, before
                        // any result arrives through task_execute.
                        RuleExecuteServiceHelper.saveRuleTaskParamLog(getModelId(), taskId, input);
                    }

                }
                break;
            case "task_execute":
                // 任务执行回调
                if (returnData instanceof Map) {
                    Map<String, Object> dataMap = (Map) evt.getReturnData();
                    // The result is read from the taskinfo entry, which is parsed as JSON and then
                    // its data object taken; a missing link anywhere leaves the Optional empty and
                    // nothing is shown. Example: taskinfo '{"data":{"success":true,"taskId":5}}'
                    // shows the success notice and logs task 5's number.
                    Optional<JSONObject> dataObject = Optional.ofNullable(dataMap)
                            .map(e -> e.get("taskinfo"))
                            .map(e -> JSONUtils.parse(e.toString(), JSONObject.class))
                            .map(e -> e.getJSONObject("data"));
                    if (dataObject.isPresent()){
                        JSONObject jsonObject = dataObject.get();
                        if (jsonObject.getBoolean("success")){
                            getView().showSuccessNotification(ResManager.loadKDString("执行完成，详情请查看日志。",
                                    "RuleTaskExecuteFlowPlugin_5", "epm-emr-formplugin", new Object[0]));
                        }else{
                            getView().showErrorNotification(ResManager.loadKDString("执行失败，详情请查看日志。",
                                    "RuleTaskExecuteFlowPlugin_10", "epm-emr-formplugin", new Object[0]));
                        }
                        // The number for the log is looked up by the taskId inside the job result,
                        // and no log is written if that task no longer exists.
                        DynamicObject dyn = QueryServiceHelper.queryOne("emr_rule_task_entity", "number,name",
                                new QFilter[]{new QFilter("id", "=", jsonObject.getLong("taskId"))});
                        if (dyn != null) {
                            writeLog(OperationTypeEnum.EXECUTE, OperationMsgUtil.getExecuteSucWithNumber(dyn.getString("number")));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        switch (event.getCallBackId()) {
            case "confirm_refresh":
                // Only a Yes answer acts. On refresh the mutex is requested again, the task
                // reloaded and the modified flag reset.
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
                    Long taskId = LongUtil.toLong(getFormCustomParam("taskId"));
                    vaildCanModify(taskId);
                    getManager().initData(taskId);
                    getManager().setModify(false);
                    getView().showSuccessNotification(ResManager.loadKDString("刷新成功",
                            "RuleTaskExecuteFlowPlugin_2", "epm-emr-formplugin", new Object[0]));
                }
                break;
            case "confirm_close":
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打开业务规则f8界面
     */
    private void openRuleF8() {
        String nodeType = (String) getModel().getValue("nodetype");
        // 上下文
        TplTreeF7Context ruleTreeContext = new TplTreeF7Context("emr_rule_category");
        // Categories of domain 0 are listed alongside those of the current domain.
        ruleTreeContext.setqFilters(new QFilter[]{new QFilter("domain", "in", Lists.newArrayList(0L, getModel().getValue("domain_id")))});
        ruleTreeContext.setRootName(ResManager.loadKDString("业务规则", "RuleTaskExecuteFlowPlugin_6", "epm-emr-formplugin", new Object[0]));
        ruleTreeContext.setOrderby("sequence");
        ruleTreeContext.addTreeBooleanProp(true, TreePropEnum.TREEVIEW_Multi);
        ruleTreeContext.addTreeBooleanProp(false, TreePropEnum.DEFAULT_SELECT_ROOT);
        ruleTreeContext.addTreeBooleanProp(false, TreePropEnum.TREENODE_CanSelectRoot);
        ruleTreeContext.setTplEntityNumber("emr_rule_entity");
        ruleTreeContext.setEntityQfilter(new QFilter("model", "=", getModelId())
                .and(new QFilter("domain", "=", getModel().getValue("domain_id"))
                        .and(new QFilter("rulecategory", "!=", 0L))
                        .and(new QFilter("status", "=", RuleStatusEnum.ENABLE.getStatus()))));
        // Each picked tree node becomes an entry row built from its data map. The lambda is cast
        // to the serializable intersection type because the whole context is byte-serialised into
        // the form params.
        ruleTreeContext.setAddEntryRow((FunctionSerializable & Serializable) (node) -> (Map) ((TreeNode) node).getData());
        // When the node type is RULE the picker filters to rule entities, otherwise to categories;
        // the same choice sets extfield in the preselection below.
        ruleTreeContext.getCustomParams().put("filterEntityNum", RuleTaskNodeTypeEnum.RULE.getType().equals(nodeType) ? "emr_rule_entity" : "emr_rule_category");
        ruleTreeContext.getCustomParams().put("checkNodeId", getModel().getValue("ruleid"));
        // 参数
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("emr_rule_f8");
        formShowParameter.setCustomParam("contextcache", ObjectSerialUtil.toByteSerialized(ruleTreeContext));
        formShowParameter.setCustomParam("treeBuilderClassName", RuleTreeBuilder.class.getName());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "closeback_rule_select"));
        // 处理默认回填选择项
        Integer selectRowIndex = getManager().getSelectRowIndex("ruleentry");
        if (selectRowIndex != null) {
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("id", getModel().getValue("ruleid"));
            dataMap.put("number", getModel().getValue("rulenumber"));
            dataMap.put("name", getModel().getValue("rulename"));
            dataMap.put("extfield", RuleTaskNodeTypeEnum.RULE.getType().equals(nodeType) ? "emr_rule_entity" : "emr_rule_category");
            dataMap.put("type", RuleTaskNodeTypeEnum.RULE.getType().equals(nodeType) ?
                    ResManager.loadKDString("规则分类", "RuleTreeBuilder_1", "epm-emr-formplugin", new Object[0]) :
                    ResManager.loadKDString("业务规则", "RuleTreeBuilder_2", "epm-emr-formplugin", new Object[0]));
            formShowParameter.setCustomParam("data", JSONUtils.toString(Collections.singletonList(dataMap)));
            formShowParameter.setCustomParam("focusNodeId", getModel().getValue("ruleid") + "");
        }
        getView().showForm(formShowParameter);
    }

    /**
     * 打开节点类型f7
     */
    private void openNodeTypeF7() {
        // 上下文
        RuleTaskCustomContext ruleTaskCustomContext = new RuleTaskCustomContext();
        // Node types are listed by RuleTaskNodeCustomBuilder on a generic custom F7 page, with the
        // model and domain ids carried in the serialised context. The choice comes back through
        // closeback_nodetype_select.
        ruleTaskCustomContext.setModelId(getModelId());
        ruleTaskCustomContext.setDomainId(LongUtil.toLong(getModel().getValue("domain_id")));
        // 参数
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("节点选择",
                "RuleTaskExecuteFlowPlugin_7", "epm-emr-formplugin", new Object[0]));
        formShowParameter.setFormId("emr_custom_f7page");
        formShowParameter.setCustomParam("contextcache", ObjectSerialUtil.toByteSerialized(ruleTaskCustomContext));
        formShowParameter.setCustomParam("customBuilderClassName", RuleTaskNodeCustomBuilder.class.getName());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "closeback_nodetype_select"));
        getView().showForm(formShowParameter);
    }

    private void openExecuteTask() {
        // The checks run in this order: the task must be enabled in the database, it must not
        // already be running, and it must not be locked for modify by another user. A lock held by
        // the current user does not block.
        Long taskId = LongUtil.toLong(getModel().getValue("taskid"));
        if (!QueryServiceHelper.exists("emr_rule_task_entity",
                new QFilter[]{new QFilter("id", "=", taskId),
                        new QFilter("status", "=", RuleStatusEnum.ENABLE.getStatus())})) {
            getView().showTipNotification(ResManager.loadKDString("所选规则执行任务无法执行，仅能执行启用状态的规则执行任务。",
                    "RuleTaskExecuteFlowPlugin_8", "epm-emr-formplugin", new Object[0]));
            return;
        }

        if (RuleTaskHelper.isTaskRunning(taskId)) {
            getView().showTipNotification(ResManager.loadKDString("当前任务正在执行，请稍后再试，详情请查看执行日志。",
                    "RuleTaskExecuteFlowPlugin_9", "epm-emr-formplugin", new Object[0]));

            return;
        }
        // The lock is looked up under the key from generateMutexKey. If another user holds it, the
        // tip names that user, or shows an empty name when the user record is not found.
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(RuleTaskExecuteUtil.generateMutexKey(taskId), "emr_rule_task_entity", "modify");
        if (lockInfo != null) {
            String currentUserId = RequestContext.getOrCreate().getUserId();
            if (!currentUserId.equals(lockInfo.get("userid"))) {
                QFilter filter = new QFilter("id", "=", IDUtils.toLong(lockInfo.get("userid")));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "name", new QFilter[]{filter});
                getView().showTipNotification(String.format(ResManager.loadKDString("所选规则执行任务无法执行，已被%s锁定，" +
                                "如需执行请到日志管理-网络互斥中解锁。",
                        "RuleTaskExecuteFlowPlugin_14", "epm-emr-formplugin", new Object[0]), dynamicObject == null ? "" : dynamicObject.getString("name")));
                return;
            }
        }

        DynamicObjectCollection params = QueryServiceHelper.query("emr_rule_task_entity",
                "paramentry.id,paramentry.dimension.id,paramentry.require,paramentry.member,paramentry.memberscope",
                new QFilter[]{new QFilter("id", "=", taskId)});
        // A query result that is empty, or whose first row has a paramentry.id of 0, is taken to
        // mean the task has no parameters, so it runs at once without a dialog.
        if (params.isEmpty() || ((DynamicObject) params.get(0)).getLong("paramentry.id") == 0L) {
            // 直接执行
            getManager().doExecuteTask(taskId, null);
            getView().showSuccessNotification(ResManager.loadKDString("执行完成，详情请查看日志。", "RuleTaskExecuteFlowPlugin_5", "epm-emr-formplugin", new Object[0]));
            DynamicObject dyn = QueryServiceHelper.queryOne("emr_rule_task_entity", "number,name",
                    new QFilter[]{new QFilter("id", "=", taskId)});
            if (dyn != null) {
                writeLog(OperationTypeEnum.EXECUTE, OperationMsgUtil.getExecuteSucWithNumber(dyn.getString("number")));
            }
        } else {
            // Otherwise the manager's static getParamList converts the parameter rows, and they
            // are passed to the emr_rule_task_param dialog as JSON; its answer returns through
            // execute_param.
            List<Map<String, Object>> paramList = RuleTaskExecuteFlowPluginManager.getParamList(params);
            FormShowParameter fp = new FormShowParameter();
            fp.setFormId("emr_rule_task_param");
            fp.setCustomParam("model", getModelValue("model_id"));
            fp.setCustomParam("domain", getModelValue("domain_id"));
            fp.setCustomParam("paramList", SerializationUtils.toJsonString(paramList));
            fp.setCustomParam("isShowRequest", true);
            fp.setCustomParam("isMultiParam", true);
            fp.setCustomParam("id", taskId);
            fp.getOpenStyle().setShowType(ShowType.Modal);
            fp.setCloseCallBack(new CloseCallBack(this, "execute_param"));
            getView().showForm(fp);
        }
    }

    /**
     * 请求互斥锁
     */
    private void vaildCanModify(Long taskId) {
        // A task id that IDUtils.isNull accepts needs no lock. The p2 of the mutex result is an
        // error message, and when it is empty a running task supplies its own message instead.
        if (IDUtils.isNull(taskId)) {
            return;
        }
        String msg = RuleTaskExecuteUtil.requestMutex(taskId).p2;
        if (StringUtils.isEmpty(msg)) {
            msg = RuleTaskHelper.isTaskRunning(taskId) ? ResManager.loadKDString("已有任务正在执行，不可修改，请稍后再试。",
                    "RuleTaskExecuteFlowPlugin_13", "epm-emr-formplugin", new Object[0]) : "";
        }
        // Only when both checks leave the message empty is the task id stored as cache_lockid, for
        // release on close, and the buttons enabled. On failure cache_lockid is left unchanged.
        if (StringUtils.isNotEmpty(msg)) {
            getView().showTipNotification(msg, 3000);
            showItemClickStyle(true);
        } else {
            getPageCache().put("cache_lockid", taskId + "");
            showItemClickStyle(false);
        }
    }

    /**
     * 修改工具栏按钮样式
     */
    private void showItemClickStyle(boolean isLock) {
        // Takes isLock as true to disable and false to enable the four buttons that change or run
        // the task.
        getView().setEnable(!isLock, "bar_save", "bar_enable", "bar_disable", "bar_execute");
    }

    /**
     * 释放互斥锁
     */
    private void requestRelease() {
        // Releases only a lock that vaildCanModify recorded, passing its task id string; if no
        // lock was recorded, nothing is released.
        String lockTaskId = getPageCache().get("cache_lockid");
        if (StringUtils.isNotEmpty(lockTaskId)) {
            MutexServiceHelper.release(lockTaskId, "emr_rule_task_entity", "modify");
        }
    }

    /**
     * 关闭页面前，处理释放锁
     *
     * @param e 关闭前的回调函数 event
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Runs on every close path, including the confirm_close branch, so the modify lock
        // recorded in cache_lockid is released when the page goes away.
        requestRelease();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the deletecontainerentry operation is intercepted. The selected rows of the
        // container grid are mapped to their container_nodeid values and passed, with the current
        // node id, to the manager before the rows are removed.
        if (args.getSource() instanceof DeleteEntry) {
            //处理删除容器节点
            DeleteEntry source = (DeleteEntry) args.getSource();
            String operateKey = source.getOperateKey();
            if ("deletecontainerentry".equals(operateKey)) {
                EntryGrid entryGrid = getControl("containerentry");
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows.length > 0) {
                    // The current node id is passed as a string, matching the string ids collected
                    // from the rows.
                    String selectContainerId = LongUtil.toLong(getModel().getValue("nodeid")) + "";
                    List<String> deleteNodeIds = new ArrayList<>(selectRows.length);
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("containerentry");
                    for (int selectRow : selectRows) {
                        // Selected indexes beyond the grid size are skipped. Example: rows 0 and 2
                        // selected in a two-row grid yield only row 0's node id.
                        if (entryEntity.size() > selectRow) {
                            deleteNodeIds.add(entryEntity.get(selectRow).getString("container_nodeid"));
                        }
                    }
                    getManager().deleteContainerNodes(selectContainerId, deleteNodeIds);

                }

            }
        }
    }
}
