/*
 * Backs the rule-task list page: it keeps the list filtered to the model and domain picked in the
 * header, and turns toolbar clicks into create, refresh, copy, delete, enable/disable, execute,
 * log, export and import actions. Each action reads the selected primary keys, checks them against
 * references, running state and other users' mutex locks where relevant, and then writes through
 * the service helpers. Most actions end with refreshList, which clears the selection and reloads
 * the list. Long flows finish in callbacks: deletion goes through confirmCallBack after a confirm
 * box, and parameterised execution goes through closedCallBack in two steps, "execute_param" and
 * then "task_execute".
 */
package kd.epm.emr.formplugin.rules;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.MutexLockDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskSourceEnum;
import kd.epm.emr.business.rules.ruletask.job.RuleExecuteTask;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskExecuteRequestParam;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskExecuteUtil;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.emr.business.rules.transfer.exports.RuleTaskExportService;
import kd.epm.emr.business.rules.utils.EmrRuleExecuteServiceHelper;
import kd.epm.emr.business.rules.utils.RuleImportHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.executeflow.RuleTaskExecuteFlowPluginManager;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.constant.RuleConstant;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MutexServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * 描述: 计算规则执行任务列表
 **/
public class EmrRuleTaskListPlugin extends AbstractEmrBaseListPlugin {

    /**
     * Only the export failure path writes to this logger.
     */
    private static final Log LOG = LogFactory.getLog(EmrRuleTaskListPlugin.class);

    /**
     * Suffix added to the source number to build a copy's number, so "T01" becomes "T01copy".
     */
    public static final String COPY = "copy";


    /**
     * Hooks up three listeners: toolbar clicks go to itemClick, cell formatting goes to
     * packageData, and F7 lookups on the header domain field go to beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.getBillList().addPackageDataListener(this::packageData);
        addF7SelectListener(this, "domain");
    }


    /**
     * Blocks any F7 lookup other than model while no model is chosen (model id 0). The domain
     * lookup is limited to domains of the current model.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String keyName = event.getProperty().getName();
        if (!"model".equals(keyName) && this.getModelId() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“体系”。", "EmrRuleListPlugin_0", "epm-emr-formplugin"));
            event.setCancel(true);
        } else if ("domain".equals(keyName)) {
            // 按体系过滤
            event.addCustomQFilter(new QFilter("model", "=", getModelId()));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Limits the list to rows matching both header ids. Rows are ordered by creation time, and id
     * breaks ties so the order stays stable.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("model", "=", this.getModelValue("model_id")).and("domain", "=", this.getModelValue("domain_id")));
        e.setOrderBy("createtime asc, id asc");
    }

    /**
     * A click on the number link is cancelled and opens the flow designer for the focused row in
     * edit mode instead.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("number".equals(fieldName)) {
            args.setCancel(true);
            this.openTaskForm(LongUtil.toLong(this.getFocusRowPkId()));
        }
    }

    /**
     * Handles changes to the header model and domain fields. Clearing either field puts the old
     * value back. Choosing a model picks its domain through getRandomDomainId, where 0 means none
     * and leaves domain empty. Both writes sit inside beginInit/endInit so they count as
     * initialisation, and the domain control is then redrawn explicitly. The list is reloaded in
     * every branch.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("model".equals(name) || "domain".equals(name)) {
            // These header fields carry a single change entry, so only index 0 is read.
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if (Objects.isNull(newValue)) {
                this.getModel().beginInit();
                this.getModel().setValue(name, oldValue);
                this.getModel().endInit();
            } else if ("model".equals(name)) {
                long id = UserQuerySelectHelper.getRandomDomainId(((DynamicObject) newValue).getLong("id"));
                this.getModel().beginInit();
                if (id == 0) {
                    this.getModel().setValue("domain", null);
                } else {
                    this.getModel().setValue("domain", id);
                }
                this.getModel().endInit();
                this.getView().updateView("domain");
            }
            this.refreshList();
        }
    }

    /**
     * Fills the text column "params" for each rendered row. It queries that task's parameter-entry
     * dimension names sorted by dimension dseq, drops nulls and repeats, and joins the rest with
     * commas. For example, names A, B, A give "A,B". Each row issues its own query.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (TextColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String fieldKey = ((TextColumnDesc) e.getSource()).getKey();
            if ("params".equals(fieldKey)) {
                DynamicObjectCollection doc = QueryServiceHelper.query(
                        "emr_rule_task_entity",
                        "paramentry.dimension.name",
                        new QFilter[]{new QFilter("id", "=",
                                e.getRowData().getLong("id"))},
                        "paramentry.dimension.dseq"
                );
                String value = doc.stream().
                        map(item -> item.getString("paramentry.dimension.name"))
                        .filter(Objects::nonNull).distinct().collect(Collectors.joining(","));
                e.setFormatValue(value);
            }
        }
    }

    /**
     * For new and refresh, checkParam runs first and throws when model or domain is missing, so
     * the form is not opened and the list is not reloaded.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "bar_new":
                this.checkParam();
                this.openTaskForm(null);
                break;
            case "bar_refresh":
                this.checkParam();
                this.refreshList();
                break;
            case "bar_copy":
                this.copyRuleTask();
                break;
            case "bar_delete":
                this.deleteRuleTask();
                break;
            case "bar_enable":
                this.upateRuleTaskStatus(RuleStatusEnum.ENABLE);
                break;
            case "bar_disable":
                this.upateRuleTaskStatus(RuleStatusEnum.DISABLE);
                break;
            case "bar_execute":
                this.executeTask();
                break;
            case "bar_executelog":
                this.viewTaskLog();
                break;
            case "bar_export":
                this.doExport();
                break;
            case "bar_import":
                this.doImport();
                break;
            default:
                break;
        }
    }


    /**
     * 参数校验
     */
    private void checkParam() {
        Long modelId = (Long) this.getModelValue("model_id");
        Long domainId = (Long) this.getModelValue("domain_id");
        if (modelId == null || modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择”体系“。", "EmrRuleTaskListPlugin_30", "epm-emr-formplugin"));
        }
        if (domainId == null || domainId == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择”业务模型“。", "EmrRuleTaskListPlugin_31", "epm-emr-formplugin"));
        }
    }


    /**
     * 查看执行日志
     */
    private void viewTaskLog() {
        Set<Long> selectIds = this.getSelectPkIds();
        IFormView view = this.getView();
        IFormView mainPageView = view.getMainView();
        ListShowParameter listShowParameter = new ListShowParameter();
        String pageId = getView().getPageId() + getModelId();
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childView = mainPageView.getView(pageId);
            childView.activate();
            BillList billList = (BillList) childView.getControl("billlistap");
            billList.refresh();
            this.getView().sendFormAction(childView);
        } else {
            listShowParameter.setPageId(pageId);
            listShowParameter.setBillFormId("emr_rule_task_log");
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(listShowParameter, this.getView(), this.getBizAppId());
            listShowParameter.setCustomParam("model", getModelValue("model_id"));
            listShowParameter.setCustomParam("domain", getModelValue("domain_id"));
            listShowParameter.setCustomParam("ruleTaskIds", SerializationUtils.toJsonString(selectIds));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 执行计算规则
     */
    private void executeTask() {
        Set<Long> selectPkIds = this.getSelectPkIds();
        if (selectPkIds.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择单条任务执行，请重新选择。", "EmrRuleTaskListPlugin_22", "epm-emr-formplugin"));
            return;
        }
        Long taskId = selectPkIds.stream().findFirst().get();
        // 判断状态是否开启
        if (!QueryServiceHelper.exists(
                "emr_rule_task_entity",
                new QFilter[]{
                        new QFilter("id", "=", taskId),
                        new QFilter("status", "=", RuleStatusEnum.ENABLE.getStatus())
                })) {
            this.getView().showTipNotification(ResManager.loadKDString("所选规则执行任务无法执行，仅能执行启用状态的规则执行任务。", "EmrRuleTaskListPlugin_26", "epm-emr-formplugin"));
            return;
        }


        //判断是否被其他用户锁定
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(RuleTaskExecuteUtil.generateMutexKey(taskId), "emr_rule_task_entity", "modify");
        // A null map means there is no lock. A lock held by the current user does not block
        // execution. The lock's userid is looked up in bos_user so the message can show who holds
        // it.
        if (lockInfo != null) {
            String currentUserId = RequestContext.getOrCreate().getUserId();
            if (!currentUserId.equals(lockInfo.get("userid"))) {
                QFilter filter = new QFilter("id", "=", IDUtils.toLong(lockInfo.get("userid")));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("所选规则执行任务无法执行，已被%s锁定，如需执行请到日志管理-网络互斥中解锁。", "EmrRuleTaskListPlugin_40", "epm-emr-formplugin"),
                        BusinessDataServiceHelper.loadSingleFromCache("bos_user", "name", new QFilter[]{filter}).getString("name")));
                return;
            }
        }

        // 判断是否正在执行
        if (RuleTaskHelper.isTaskRunning(taskId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务正在执行，请稍后再试，详情请查看执行日志。", "EmrRuleTaskListPlugin_39", "epm-emr-formplugin"));
            return;
        }


        // 参数列表
        DynamicObjectCollection params = QueryServiceHelper.query(
                "emr_rule_task_entity",
                "paramentry.id",
                new QFilter[]{new QFilter("id", "=", taskId)});
        if (params.size() > 0 && params.get(0).getLong("paramentry.id") != 0L) {
            List<Map<String, Object>> paramList = RuleTaskExecuteFlowPluginManager.getParamList(taskId);
            FormShowParameter fp = new FormShowParameter();
            fp.setFormId("emr_rule_task_param");
            fp.setCustomParam("model", getModelValue("model_id"));
            fp.setCustomParam("domain", getModelValue("domain_id"));
            fp.setCustomParam("paramList", SerializationUtils.toJsonString(paramList));
            fp.setCustomParam("isShowRequest", true);
            // 新的规则任务执行
            fp.setCustomParam("isMultiParam", true);
            fp.setCustomParam("id", taskId);
            fp.getOpenStyle().setShowType(ShowType.Modal);
            fp.setCloseCallBack(new CloseCallBack(this, "execute_param"));
            this.getView().showForm(fp);
        } else {
            // Runs synchronously with a null rule parameter. The success notice and the operation
            // log that follow are only reached if the call returns normally.
            this.doExecuteTask(taskId, null);
            this.getView().showSuccessNotification(ResManager.loadKDString("执行完成，详情请查看日志。", "EmrRuleTaskListPlugin_25", "epm-emr-formplugin"));
            DynamicObject dyn = QueryServiceHelper.queryOne(
                    "emr_rule_task_entity",
                    "number,name",
                    new QFilter[]{
                            new QFilter("id", "=", taskId)
                    });
            writeLog(OperationTypeEnum.EXECUTE, OperationMsgUtil.getExecuteSucWithNumber(dyn.getString("number")));
        }

    }

    /**
     * 执行规则
     *
     * @param taskId 任务ID
     */
    private void doExecuteTask(Long taskId, BizRuleExecParam ruleParam) {
        EmrRuleExecuteServiceHelper.executeRuleTask(Collections.singletonList(new RuleTaskExecuteRequestParam(taskId)), Collections.singletonList(ruleParam));
    }

    /**
     * 启用停用
     */
    private void upateRuleTaskStatus(RuleStatusEnum status) {

        // An empty selection stops here, before any ids are read.
        if (this.getBillList().getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的任务。", "EmrRuleTaskListPlugin_13", "epm-emr-formplugin"));
            return;
        }
        Set<Long> selectIds = this.getSelectPkIds();

        if (RuleStatusEnum.DISABLE == status) {
            // 判断被其他用户锁定或者被其他规则任务关联
            String currentUserId = RequestContext.getOrCreate().getUserId();
            Map<Long, List<DynamicObject>> ruleTaskMap = RuleTaskHelper.getRefTaskDynsMap(selectIds);
            List<MutexLockDataInfo> mutexLockDataInfoList = MutexServiceHelper.getLockInfo(selectIds.stream().map(RuleTaskExecuteUtil::generateMutexKey).collect(Collectors.toList()), "emr_rule_task_entity", "modify");
            // Locks held by the current user are filtered out, so only other users' locks block.
            // The map is keyed by the lock's data object id as a string and converted to Long
            // below.
            Map<String, MutexLockDataInfo> mutexDataInfoMap = mutexLockDataInfoList.stream()
                    .filter(lockInfo -> !Objects.equals(lockInfo.getUserId(), currentUserId))
                    .collect(Collectors.toMap(dataInfo -> dataInfo.getDataObjId(), Function.identity()));
            // 被关联的任务、被锁定的任务无法执行禁用
            Set<Long> failRuletaskIds = new HashSet<>(ruleTaskMap.keySet());
            failRuletaskIds.addAll(mutexDataInfoMap.keySet().stream().map(LongUtil::toLong).collect(Collectors.toSet()));
            // selectIds then holds only the tasks that will really be disabled. Its size feeds the
            // success count and the later status update.
            selectIds.removeAll(failRuletaskIds);

            if (failRuletaskIds.isEmpty()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "EmrRuleTaskListPlugin_42", "epm-emr-formplugin"));
            } else {
                String title = ResManager.loadKDString("成功禁用%1$s条数据，失败%2$s条数据。", "EmrRuleTaskListPlugin_35", "epm-emr-formplugin", selectIds.size(), failRuletaskIds.size());
                StringBuilder sb = new StringBuilder();
                // Loads number and name of the failed tasks for the messages. The merge function
                // keeps the last row if an id repeats.
                Map<Long, DynamicObject> taskMap = QueryServiceHelper.query("emr_rule_task_entity", "id,number,name", new QFilter[]{new QFilter("id", "in", failRuletaskIds)})
                        .stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (e1, e2) -> e2));
                // Adds one line per referenced task, listing the referencing tasks as number_name.
                // A missing task row gives empty number and name. Lock failures are appended
                // afterwards by buildMutexMessage.
                for (Map.Entry<Long, List<DynamicObject>> kv : ruleTaskMap.entrySet()) {

                    Set<String> taskNames = kv.getValue().stream().map(e -> e.getString("number") + "_" + e.getString("name")).collect(Collectors.toSet());
                    sb.append(ResManager.loadKDString("%1$s_%2$s：被规则任务“%3$s”引用，禁用失败。", "EmrRuleTaskListPlugin_36", "epm-emr-formplugin",
                            taskMap.get(kv.getKey()) != null ? taskMap.get(kv.getKey()).getString("number") : "", taskMap.get(kv.getKey()) != null ? taskMap.get(kv.getKey()).getString("name") : "",
                            String.join("，", taskNames)));
                    sb.append("\n");
                }
                RuleTaskHelper.buildMutexMessage(mutexDataInfoMap, taskMap, sb, ResManager.loadKDString("禁用失败", "EmrRuleTaskListPlugin_44", "epm-emr-formplugin"));
                this.getView().showMessage(title, sb.toString(), MessageTypes.Commit);
            }
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "EmrRuleTaskListPlugin_29", "epm-emr-formplugin"));
        }


        // The status update and the log cover only the ids left after filtering, with their
        // numbers joined by commas. If every task failed, nothing is written.
        if (CollectionUtils.isNotEmpty(selectIds)) {
            RuleTaskHelper.updateStatus(selectIds, status);
            String numbers = QueryServiceHelper.query("emr_rule_task_entity", "number", new QFilter[]{new QFilter("id", "in", selectIds)})
                    .stream().map(e -> e.getString("number")).collect(Collectors.joining(","));

            OperationTypeEnum opType = null;
            MultiLangEnumBridge desc = null;
            if (RuleStatusEnum.ENABLE == status) {
                opType = OperationTypeEnum.ENABLE;
                desc = OperationMsgUtil.getEnableSucWithNumber(numbers);
            } else {
                opType = OperationTypeEnum.DISABLE;
                desc = OperationMsgUtil.getDisableSucWithNumber(numbers);
            }
            writeLog(opType, desc);
        }


        this.refreshList();
    }

    /**
     * Returns the selected primary keys as a set of Long, so duplicate rows collapse. Callers may
     * remove ids from the returned set.
     */
    private Set<Long> getSelectPkIds() {
        return this.getBillList().getSelectedRows().stream().map(e -> LongUtil.toLong(e.getPrimaryKeyValue())).collect(Collectors.toSet());
    }

    /**
     * 删除任务
     */
    private void deleteRuleTask() {
        if (this.getBillList().getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的任务。", "EmrRuleTaskListPlugin_11", "epm-emr-formplugin"));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("是否确认删除？", "EmrRuleListPlugin_8", "epm-emr-formplugin"),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("bar_delete", this));
    }

    /**
     * 复制任务
     */
    private void copyRuleTask() {

        List<Long> selectRowIds = this.getBillList().getSelectedRows().stream()
                .map(listSelectedRow -> LongUtil.toLong(listSelectedRow.getPrimaryKeyValue()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(selectRowIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要复制的任务。", "EmrRuleTaskListPlugin_1", "epm-emr-formplugin"));
            return;
        }
        StringBuilder errorMessage = new StringBuilder();
        List<DynamicObject> newTasks = new ArrayList<>(16);
        List<String> successNums = new ArrayList<>(16);
        List<String> errorNums = new ArrayList<>(16);
        DynamicObject[] tasks = BusinessDataServiceHelper.load(selectRowIds.toArray(),
                EntityMetadataCache.getDataEntityType("emr_rule_task_entity"));
        for (DynamicObject origin : tasks) {
            String number = origin.getString("number") + COPY;
            if (StringUtils.isNotBlank(origin.getString("mergetype"))) {
                errorMessage.append(ResManager.loadKDString("'%1$s'复制失败：已设置关联功能的规则任务不允许复制，请调整后再执行复制。",
                        "EmrRuleTaskListPlugin_32", "epm-emr-formplugin",
                        origin.getString("number"), number));
                errorMessage.append("\n");
                errorNums.add(origin.getString("number"));
            } else if (RuleTaskHelper.checkExistNum((Long) this.getModelValue("domain_id"), number, null)) {
                errorMessage.append(ResManager.loadKDString("'%1$s'复制失败：已存在编码为'%2$s'的规则任务，请调整后再执行复制或手工新增。",
                        "EmrRuleTaskListPlugin_2", "epm-emr-formplugin",
                        origin.getString("number"), number));
                errorMessage.append("\n");
                errorNums.add(origin.getString("number"));
            } else {
                String name = String.format(ResManager.loadKDString("%s复制", "EmrRuleListPlugin_21", "epm-emr-formplugin"), origin.getString("name"));
                if (number.length() > RuleConstant.MAX_NUMBER_LIMIT || name.length() > RuleConstant.MAX_NAME_LIMIT) {
                    errorMessage.append(String.format(
                            ResManager.loadKDString("“%s”复制失败：编码或名称超过最大字符数量限制，请调整后再执行复制。",
                                    "EmrRuleTaskListPlugin_3", "epm-emr-formplugin"),
                            origin.getString("number")));
                    errorMessage.append("\n");
                    errorNums.add(origin.getString("number"));
                    continue;
                }
                DynamicObject newTask = BusinessDataServiceHelper.newDynamicObject("emr_rule_task_entity");
                // Leaves out the primary key, audit fields and entry ids so that the copy is a new
                // record and not an overwrite of the original.
                DynamicObjectUtils.copy(origin, newTask,
                        Sets.newHashSet("id", "creator", "createtime", "modifier", "modifytime",
                                "paramentry.id", "ruleentry.id"));

                // 复制状态设置为 停用
                newTask.set("status", StatusEnum.DISABLE.getCode());

                DynamicObjectCollection newRuleCollection = newTask.getDynamicObjectCollection("ruleentry");
                DynamicObjectCollection originRuleCollection = origin.getDynamicObjectCollection("ruleentry");

                // Maps each source rule-entry id to a new global id. The new entry rows are
                // matched to the source rows by position, so both collections must keep the same
                // order. For example, source rows 100 and 101 receive new ids g1 and g2 in that
                // order.
                Map<Long, Long> oldNewIdMap = new HashMap<>(16);
                // 1. 生成所有新的ID ，备用 1个执行任务 下面会有多个 计算规则，计算规则下会有 规则条件，执行操作
                int rowIndex = 0;
                for (DynamicObject originRule : originRuleCollection) {
                    long newId = DB.genGlobalLongId();
                    oldNewIdMap.put(originRule.getLong("id"), newId);
                    DynamicObject newRule = newRuleCollection.get(rowIndex);
                    newRule.set("id", newId);
                    rowIndex++;
                }
                // 2. 【混合节点】tree列表中的字段，更换计算规则
                for (DynamicObject newRule : newRuleCollection) {
                    // Only container nodes hold references to other rule rows, and those
                    // references are rewritten through the map.
                    if (RuleTaskNodeTypeEnum.CONTAINER.getType().equals(newRule.getString("nodetype"))) {
                        RuleImportHelper.replaceRuleDetailId(newRule, oldNewIdMap);
                    }
                }
                // 3. 流程节点关系
                DynamicObjectCollection flownoderelation = newTask.getDynamicObjectCollection("flownoderelation");
                // Each flow edge's endpoints are remapped. Ids not in the map stay as they are, so
                // an edge 100 to 101 becomes g1 to g2, while an unmapped id is kept.
                for (DynamicObject relation : flownoderelation) {
                    Long sourcenode = relation.getLong("sourcenode");
                    relation.set("sourcenode", oldNewIdMap.getOrDefault(sourcenode, sourcenode));

                    Long targetnode = relation.getLong("targetnode");
                    relation.set("targetnode", oldNewIdMap.getOrDefault(targetnode, targetnode));
                }

                // 4. 流程图样式
                RuleImportHelper.replaceTaskStyle(newTask, oldNewIdMap);


                // A copy is always marked as a custom-sourced task and owned by the current user.
                newTask.set("sourcetype", RuleTaskSourceEnum.CUSTOM.getValue());
                newTask.set("number", number);
                newTask.set("name", name);
                newTask.set("creator", RequestContext.get().getCurrUserId());
                newTasks.add(newTask);
                successNums.add(origin.getString("number"));
            }
        }
        // Saves the passing tasks in one call, even when there are none.
        SaveServiceHelper.save(newTasks.toArray(new DynamicObject[0]));
        if (errorMessage.length() > 0) {
            String msgTitle = ResManager.loadKDString("成功复制%1$s条数据，失败%2$s条数据。", "EmrRuleTaskListPlugin_27", "epm-emr-formplugin", successNums.size(), errorNums.size());
            this.getView().showMessage(msgTitle, errorMessage.toString(), MessageTypes.Commit);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("规则任务复制成功。",
                    "EmrRuleTaskListPlugin_10", "epm-emr-formplugin"));
        }
        // The log text depends on which lists are non-empty. If both are empty, for example when
        // no task loads, desc stays null when writeLog is called.
        MultiLangEnumBridge desc = null;
        if (CollectionUtils.isNotEmpty(successNums) && CollectionUtils.isNotEmpty(errorNums)) {
            desc = OperationMsgUtil.getCopyWithNumbers(String.join(",", successNums), String.join(",", errorNums));
        } else if (CollectionUtils.isNotEmpty(successNums)) {
            desc = OperationMsgUtil.getCopySucWithNumber(String.join(",", successNums));
        } else if (CollectionUtils.isNotEmpty(errorNums)) {
            desc = OperationMsgUtil.getCopyFailWithNumber(String.join(",", errorNums));
        }
        writeLog(OperationTypeEnum.COPY, desc);
        this.refreshList();
    }


    /**
     * A new task gets a page id from a timestamp, so each new task opens its own tab. An existing
     * task reuses a page id built from its id, so opening it again activates the open tab. On
     * close the "addrule" callback reloads the list.
     */
    private void openTaskForm(Long taskId) {
        IFormView view = this.getView();
        IFormView mainPageView = view.getMainView();
        String pageId = taskId == null ? getView().getPageId() + "new_" + System.currentTimeMillis() : getView().getPageId() + taskId;
        if (taskId != null && !ObjectUtils.isEmpty(mainPageView) && !ObjectUtils.isEmpty(mainPageView.getView(pageId))) {
            IFormView childView = mainPageView.getView(pageId);
            childView.activate();
            this.getView().sendFormAction(childView);
        } else {
            FormShowParameter fp = new FormShowParameter();
            fp.setStatus(taskId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            fp.setPageId(pageId);
            fp.setFormId("emr_rule_executeflow");
            fp.setCustomParam("model", getModelValue("model_id"));
            fp.setCustomParam("domain", getModelValue("domain_id"));
            fp.setCustomParam("taskId", taskId);
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(fp, this.getView(), this.getBizAppId());
            fp.setCloseCallBack(new CloseCallBack(this, "addrule"));
            this.getView().showForm(fp);
        }
    }


    /**
     * 规则任务导出
     */
    private void doExport() {
        if (this.getBillList().getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的规则任务。",
                    "EmrRuleTaskListPlugin_49", "epm-emr-formplugin"));
            return;
        }

        // 参数校验
        this.checkParam();
        Set<Long> selectIds = this.getSelectPkIds();

        try {
            RuleTaskExportService exportService = new RuleTaskExportService();
            long modelId = getModelId();
            String exportData = exportService.export(selectIds, modelId);
            if (StringUtils.isEmpty(exportData)) {
                this.getView().showTipNotification(ResManager.loadKDString("导出数据为空。",
                        "EmrRuleTaskListPlugin_50", "epm-emr-formplugin"));
                return;
            }

            // 生成文件名：管报规则任务导出文件-时间戳.dts
            String fileName = String.format(ResManager.loadKDString("管报规则任务导出文件-%d.dts",
                    "EmrRuleTaskListPlugin_51", "epm-emr-formplugin"), System.currentTimeMillis());

            byte[] bytes = exportData.getBytes(StandardCharsets.UTF_8);
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String fileUrl = tempFileCache.saveAsUrl(fileName, bytes, 3600);
            DownFileUtil.authorizedDownLoadFileUrl(fileUrl, modelId, getBizAppId(), "emr_rule_task_list", "");
            IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            proxy.addAction("download", fileUrl);
            this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。",
                    "EmrRuleTaskListPlugin_52", "epm-emr-formplugin"));

            writeLog(OperationTypeEnum.EXPORT, new MultiLangEnumBridge("规则任务导出",
                    "EmrRuleTaskListPlugin_53", "epm-emr-formplugin"));
        } catch (Exception e) {
            LOG.error("规则任务导出失败", e);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("导出失败：%s",
                    "EmrRuleTaskListPlugin_54", "epm-emr-formplugin"), e.getMessage()));
        }
    }

    /**
     * 规则任务导入
     */
    private void doImport() {

        this.checkParam();
        FormShowParameter importParam = new FormShowParameter();
        importParam.setFormId("emr_rule_task_import");
        importParam.getOpenStyle().setShowType(ShowType.Modal);
        importParam.setCustomParam("modelId", this.getModelId());
        importParam.setCustomParam("domainId", this.getModel().getValue("domain_id"));
        importParam.setCloseCallBack(new CloseCallBack(this, "bar_import_task"));
        this.getView().showForm(importParam);
    }

    /**
     * Finishes a confirmed delete. Tasks that are referenced, running or locked by another user
     * are removed from the set, and the rest are deleted. The failure count is total minus
     * deleted, so a task failing for two reasons counts once but can appear in two message lines.
     * For example, with 4 selected, 1 referenced and 1 running, 2 are deleted and the title reads
     * 2 succeeded, 2 failed.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("bar_delete".equals(event.getCallBackId())) {
            if (MessageBoxResult.Yes == event.getResult()) {
                // 判断是否可删除
                String currentUserId = RequestContext.getOrCreate().getUserId();
                Set<Long> selectPkIds = this.getSelectPkIds();
                // Reads number and name before anything is deleted. The messages and the operation
                // log both need these rows afterwards.
                DynamicObjectCollection doc = QueryServiceHelper.query("emr_rule_task_entity", "id,number,name", new QFilter[]{new QFilter("id", "in", selectPkIds)});
                Map<Long, DynamicObject> taskMap = doc.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (e1, e2) -> e2));
                int allSize = selectPkIds.size();
                Map<Long, List<DynamicObject>> taskRefTaskMap = RuleTaskHelper.getRefTaskDynsMap(selectPkIds);
                Set<Long> runningTaskIds = RuleTaskHelper.getRunningTaskIds(selectPkIds);
                List<MutexLockDataInfo> mutexLockDataInfoList = MutexServiceHelper.getLockInfo(selectPkIds.stream().map(RuleTaskExecuteUtil::generateMutexKey).collect(Collectors.toList()), "emr_rule_task_entity", "modify");
                Map<String, MutexLockDataInfo> mutexDataInfoMap = mutexLockDataInfoList.stream()
                        .filter(lockInfo -> !Objects.equals(lockInfo.getUserId(), currentUserId))
                        .collect(Collectors.toMap(dataInfo -> dataInfo.getDataObjId(), Function.identity()));


                // 被引用的任务、被执行的任务、被锁定的任务， 不删除
                selectPkIds.removeAll(taskRefTaskMap.keySet());
                selectPkIds.removeAll(runningTaskIds);
                selectPkIds.removeAll(mutexDataInfoMap.keySet().stream().map(LongUtil::toLong).collect(Collectors.toSet()));

                DeleteServiceHelper.delete("emr_rule_task_entity", new QFilter[]{new QFilter("id", "in", selectPkIds)});
                if (allSize == selectPkIds.size()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "EmrRuleTaskListPlugin_12", "epm-emr-formplugin"));
                } else {
                    String title = ResManager.loadKDString("成功删除%1$s条数据，失败%2$s条数据。", "EmrRuleTaskListPlugin_37", "epm-emr-formplugin", selectPkIds.size(), (allSize - selectPkIds.size()));
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<Long, List<DynamicObject>> kv : taskRefTaskMap.entrySet()) {
                        Set<String> taskNames = kv.getValue().stream().map(e -> e.getString("number") + "_" + e.getString("name")).collect(Collectors.toSet());
                        sb.append(ResManager.loadKDString("%1$s_%2$s：被规则任务“%3$s”引用，删除失败。", "EmrRuleTaskListPlugin_38", "epm-emr-formplugin",
                                taskMap.get(kv.getKey()) != null ? taskMap.get(kv.getKey()).getString("number") : "", taskMap.get(kv.getKey()) != null ? taskMap.get(kv.getKey()).getString("name") : "",
                                String.join("，", taskNames)));
                        sb.append("\n");
                    }
                    for (Long runningTaskId : runningTaskIds) {
                        Optional.ofNullable(taskMap.get(runningTaskId))
                                .ifPresent(task -> {
                                    sb.append(ResManager.loadKDString("%1$s_%2$s：规则任务正在执行，删除失败。", "EmrRuleTaskListPlugin_41", "epm-emr-formplugin", task.getString("number"), task.getString("name")));
                                    sb.append("\n");
                                });
                    }
                    RuleTaskHelper.buildMutexMessage(mutexDataInfoMap, taskMap, sb, ResManager.loadKDString("删除失败", "EmrRuleTaskListPlugin_43", "epm-emr-formplugin"));
                    this.getView().showMessage(title, sb.toString(), MessageTypes.Commit);
                }
                // Logs only the numbers of tasks still in the set, meaning those actually deleted.
                writeLog(OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(doc.stream().filter(d -> selectPkIds.contains(d.getLong("id"))).map(e -> e.getString("number")).collect(Collectors.joining(","))));
                this.refreshList();
            }
        }
    }

    /**
     * Routes closed sub-forms by action id. "execute_param" turns the returned parameter map into
     * a background RuleExecuteTask job and records the parameters. "task_execute" reads that job's
     * result to notify the user and log the execution.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        switch (evt.getActionId()) {
            case "addrule":
                this.refreshList();
                break;
            case "bar_import_task":

                if (evt.getReturnData() != null) {
                    this.refreshList();
                }
                break;
            case "execute_param":
                if (evt.getReturnData() instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, List<Pair<Long, String>>> input = (Map<String, List<Pair<Long, String>>>) evt.getReturnData();
                    if (input != null) {
                        // The task id is taken from the current list selection, so the selection
                        // must not change while the modal parameter form is open.
                        Long taskId = this.getSelectPkIds().stream().findFirst().get();
                        RealTimeJobBuilder realTimeJobBuilder = getRealTimeJobBuilder();
                        // The job can be stopped, closed or sent to the background. The chosen
                        // parameters are passed to it as JSON, and its close callback is
                        // "task_execute".
                        realTimeJobBuilder.setCanStop(true)
                                .setJobInfoCanStop(true)
                                .setShowClose(true)
                                .setCanBackground(true)
                                .setJobTitle(ResManager.loadKDString("任务执行",
                                        "EmrRuleTaskListPlugin_46", "epm-emr-formplugin"))
                                .setTaskClassName(RuleExecuteTask.class.getName())
                                .addCustomParams("modelId", this.getModelId())
                                .addCustomParams("domainId", LongUtil.toLong(this.getModelValue("domain_id")))
                                .addCustomParams("taskId", taskId)
                                .addCustomParams("params", ObjectSerialUtil.toJson(input))
                                .showForm(this, new CloseCallBack(this, "task_execute"));

                        RuleExecuteServiceHelper.saveRuleTaskParamLog(getModelId(), taskId, input);
                    }
                }
                break;
            case "task_execute":
                if (evt.getReturnData() instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> dataMap = (Map<String, Object>) evt.getReturnData();
                    // Extracts taskinfo from the returned data, parses it as JSON and takes its
                    // data object. Any missing step gives an empty Optional and nothing is shown.
                    Optional<JSONObject> dataObject = Optional.ofNullable(dataMap).map(e -> e.get("taskinfo"))
                            .map(e -> (JSONObject) JSONUtils.parse(e.toString(), JSONObject.class))
                            .map(e -> e.getJSONObject("data"));
                    if (dataObject.isPresent()) {
                        JSONObject jsonObject = dataObject.get();
                        // The success flag decides which notice is shown. The log entry uses the
                        // task id reported by the job, not the list selection.
                        if (jsonObject.getBoolean("success")) {
                            this.getView().showSuccessNotification(ResManager.loadKDString("执行完成，详情请查看日志。",
                                    "EmrRuleTaskListPlugin_47", "epm-emr-formplugin"));
                        } else {
                            this.getView().showErrorNotification(ResManager.loadKDString("执行失败，详情请查看日志。",
                                    "EmrRuleTaskListPlugin_48", "epm-emr-formplugin"));
                        }
                        DynamicObject dyn = QueryServiceHelper.queryOne(
                                "emr_rule_task_entity",
                                "number,name",
                                new QFilter[]{
                                        new QFilter("id", "=", jsonObject.getLong("taskId"))
                                });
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

    /**
     * Returns a new builder on each call. It is public, so a subclass can supply a different one.
     */
    public RealTimeJobBuilder getRealTimeJobBuilder() {
        return new RealTimeJobBuilder();
    }

    /**
     * Clears the selection before reloading, so that earlier selected ids are not carried into
     * later actions.
     */
    private void refreshList() {
        this.getBillList().clearSelection();
        this.getBillList().refresh();
    }

}
