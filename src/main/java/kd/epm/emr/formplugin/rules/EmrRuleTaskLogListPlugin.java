/*
 * A list of rule task run logs from emr_rule_task_log that lets users stop or force-stop selected
 * running tasks. setFilter limits the rows to the rule task ids passed in, or else to every rule
 * task of the given model and domain, newest start time first. packageData fills the task name
 * column and turns the compressed execution parameters into readable dimension:member text.
 * Stopping takes two steps. itemClick checks the selection and status and then opens a confirm box
 * whose callback id is the button key. confirmCallBack reads the selection again and sets or
 * clears stop flags through RuleTaskHelper.
 */
package kd.epm.emr.formplugin.rules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.logbill.LogBillListPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskRunningStatusEnum;
import kd.epm.emr.business.rules.ruletask.service.RuleTaskDataServiceImpl;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.rules.models.RuleParam;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.constant.SystemSeparator;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.LongUtil;

public class EmrRuleTaskLogListPlugin extends LogBillListPlugin {

    /**
     * Used only by getExecparam to log parameters that fail to decode.
     */
    public static final Log LOG                  = LogFactory.getLog(EmrRuleTaskLogListPlugin.class);

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        BillList billList = this.getControl("billlistap");
        // The selection is read for every toolbar item but only used by the two stop buttons.
        List<Long> ruleTaskLogIds = billList.getSelectedRows().stream()
                .map(e -> LongUtil.toLong(e.getPrimaryKeyValue())).collect(Collectors.toList());
        String itemKey = evt.getItemKey();
        if ("btnstop".equals(itemKey) || "btnforcestop".equals(itemKey)) {
            if (CollectionUtils.isEmpty(ruleTaskLogIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的任务。", "EmrRuleTaskLogListPlugin_5", "epm-emr-formplugin"));
                return;
            }
            // RUNNING and FORCE_STOP are the accepted statuses; if any selected log has another
            // status, the whole action is refused and nothing is stopped.
            List<String> runningStatus = Arrays.asList(RuleTaskRunningStatusEnum.RUNNING.getStatus(), RuleTaskRunningStatusEnum.FORCE_STOP.getStatus());
            if (QueryServiceHelper.exists("emr_rule_task_log",
                    new QFilter("id", "in", ruleTaskLogIds)
                            .and("status", "not in", runningStatus)
                            .toArray())) {
                this.getView().showErrorNotification(ResManager.loadKDString("只能终止\u201c执行中\u201d状态的任务，请重新选择。", "EmrRuleTaskLogListPlugin_4", "epm-emr-formplugin"));
                return;
            }
            if ("btnstop".equals(itemKey)) {
                // The button key is used as the callback id so confirmCallBack can tell plain stop
                // from force stop.
                this.getView().showConfirm(ResManager.loadKDString("确定要终止任务吗？", "EmrRuleTaskLogListPlugin_3", "epm-emr-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(itemKey, this));
            }
            if ("btnforcestop".equals(itemKey)) {
                this.getView().showConfirm(ResManager.loadKDString("强制终止仅更新任务状态为终止，确定要强制终止任务吗？", "EmrRuleTaskLogListPlugin_2", "epm-emr-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(itemKey, this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        BillList billList = this.getControl("billlistap");
        // The selection is read again here rather than carried over from itemClick.
        List<Long> ruleTaskLogIds = billList.getSelectedRows().stream()
                .map(e -> LongUtil.toLong(e.getPrimaryKeyValue())).collect(Collectors.toList());
        if ("btnstop".equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // A plain stop only sets the stop flag for each log; no status is written and the list
            // is not refreshed here.
            ruleTaskLogIds.forEach(RuleTaskHelper::setStop);

        }
        if ("btnforcestop".equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // The flag is toggled: a log that is already flagged has its flag removed, and any
            // other log has it set.
            ruleTaskLogIds.forEach(ruleTaskLogId -> {
                if (RuleTaskHelper.isStop(ruleTaskLogId)) {
                    RuleTaskHelper.removeStop(ruleTaskLogId);
                } else {
                    RuleTaskHelper.setStop(ruleTaskLogId);
                }
            });

            // After the flags change, every selected log gets a result with success false, an
            // empty message and the FORCE_STOP status.
            RuleTaskDataServiceImpl.getInstance().updateLog(ruleTaskLogIds,
                    new EpbsOperationResult(false,
                            "",
                            RuleTaskRunningStatusEnum.FORCE_STOP.getStatus()));

            // Refreshes the list so the new status is shown.
            billList.refresh();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Set<String> triggerIds = null;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // ruleTaskIds arrives as a JSON array and is read as a set of task ids.
        Object triggerIdstr = formShowParameter.getCustomParam("ruleTaskIds");
        if (triggerIdstr != null) {
            triggerIds = (Set<String>) SerializationUtils.fromJsonString(triggerIdstr.toString(), Set.class);
        }

        if (CollectionUtils.isNotEmpty(triggerIds)) {
            e.addCustomQFilter(new QFilter("ruletask", "in", triggerIds));
        } else {
            // Without task ids, the primary keys of all rule tasks matching the model and domain
            // params are queried, and the logs are limited to those tasks.
            long modelId = LongUtil.toLong(formShowParameter.getCustomParam("model"));
            long domainId = LongUtil.toLong(formShowParameter.getCustomParam("domain"));
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("emr_rule_task_entity", new QFilter("model", "=", modelId).and("domain", "=", domainId).toArray(), null, -1);
            e.addCustomQFilter(new QFilter("ruletask", "in", primaryKeys));
        }
        e.setOrderBy("starttime desc");
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only text columns are reformatted; other column types keep the base formatting.
        if (TextColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String fieldKey = ((TextColumnDesc) e.getSource()).getKey();
            if ("ruletaskname".equals(fieldKey)) {
                long ruleTaskId = e.getRowData().getLong("ruletask");
                // The key is the class name joined with the task id, so rows that share a task
                // query its name once while the thread cache lives; a null result leaves the cell
                // unchanged.
                DynamicObject ruleTask = (DynamicObject) ThreadCache.get(this.getClass().getName() + ruleTaskId, () -> {
                    return QueryServiceHelper.queryOne("emr_rule_task_entity", "name", new QFilter[]{new QFilter("id", "=", ruleTaskId)});
                });
                if (ruleTask != null)
                    e.setFormatValue(ruleTask.getString("name"));
            }
            // Each parameter is shown as dimension number, separator and name, then ':', then the
            // same for its first member id only; the entries are joined with commas. An unknown
            // dimension or member gives an empty string on that side of the ':'.
            if ("execparam".equals(fieldKey)) {
                long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
                List<RuleParam> ruleParams = getExecparam(e);
                final EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
                String value = ruleParams.stream().map(
                        p -> Optional.ofNullable(emrModelCache.getDimensionById(p.getDimId()))
                                .map(d -> d.getNumber() + SystemSeparator.NAME_AND_NUMBER + d.getName())
                                .orElse("") + ":" +
                                Optional.ofNullable(
                                        EmrMemberCacheHelper.get(modelId, p.getDimId())
                                                .getMember(p.getMemberIds().get(0))
                                ).map(m -> m.getNumber() + SystemSeparator.NAME_AND_NUMBER + m.getName())
                                        .orElse("")
                ).collect(Collectors.joining(","));
                e.setFormatValue(value);
            }
        }
    }

    /**
     * The column holds GZIP-compressed Base64 text; any failure to decode it is logged and returns
     * an empty list, so the cell shows an empty string.
     */
    private List<RuleParam> getExecparam(PackageDataEvent e) {
        try {
            return RuleExecuteServiceHelper.serializeRuleParam(GZIPUtils.unZipAndBase64(e.getRowData().getString("execparam")));
        } catch (Exception ex) {
            LOG.error("解析执行参数异常。", ex);
        }
        return new ArrayList<>();
    }

    public void search(SearchEnterEvent searchEnterEvent) {
        // Only on the emr_loglist form, the search fields are stored as JSON in txtsearchfields,
        // or as an empty string when there are none, and the refresh operation then reloads the
        // list.
        if ("emr_loglist".equals(this.getView().getFormShowParameter().getFormId())) {
            if(searchEnterEvent.getSearchFields() == null){
                this.getModel().setValue("txtsearchfields", "");
            }else {
                this.getModel().setValue("txtsearchfields",
                        SerializationUtils.toJsonString(searchEnterEvent.getSearchFields()));
            }
            this.getView().invokeOperation("refresh");
        }
    }
}
