/*
 * Plugin for a list of rule execution logs. setFilter narrows the list to log types that may be
 * shown and whose rule or trigger id is in a set. That set comes from the "triggerIds" custom
 * param, or else from the rules of the given model, domain and rule type. packageData then turns
 * raw row values into display text, caching lookups per thread, while beforeCreateListColumns
 * hides the raw id columns. setFilter stores the model id in the page cache, and the biz model
 * columns in packageData read it back, so filtering must run before those columns are formatted.
 */
package kd.epm.emr.formplugin.rules;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.logbill.LogBillListPlugin;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.rules.models.RuleParam;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.constant.SystemSeparator;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

public class EmrRuleLogListPlugin extends LogBillListPlugin {

    /**
     * List field keys of columns that beforeCreateListColumns hides. They still exist in the row
     * data that packageData reads.
     */
    private static final Set<String> HIDE_FIELDS = Sets.newHashSet("rule", "triggerid", "bizmodel" ,"type");

    public void afterCreateNewData(EventObject e) {
        System.out.println();
    }

    /**
     * Fails fast with KDBizException if model or domain is missing or blank, before any rule
     * query. When no trigger ids were passed, it also fails if ruleType is empty.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Set<Long> triggerIds = null;
        Object triggerIdstr = this.getView().getFormShowParameter().getCustomParam("triggerIds");
        if(triggerIdstr!=null){
            // The param is a JSON array read into a raw Set; an empty array leads to the rule-type
            // lookup below just as a missing param does.
            triggerIds = SerializationUtils.fromJsonString(triggerIdstr.toString(), Set.class);
        }
        Object modelId = this.getView().getFormShowParameter().getCustomParam("model");
        if(modelId==null || StringUtils.isBlank(modelId.toString())){
            throw new KDBizException(ResManager.loadKDString("请选择体系。","EmrRuleExecRecordListPlugin_2","epm-emr-formplugin",new Object[0]));
        }
        Object domainId = this.getView().getFormShowParameter().getCustomParam("domain");
        if(domainId==null || StringUtils.isBlank(domainId.toString())){
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。","EmrRuleExecRecordListPlugin_3","epm-emr-formplugin",new Object[0]));
        }
        // Rule ids are derived only when the caller gave no trigger ids. For example, a ruleType
        // mapped to two rule types selects every emr_rule_entity with one of them in this model
        // and domain. A ruleType with no mapping, or no matching rules, leaves the set empty.
        if(CollectionUtils.isEmpty(triggerIds)) {
            String ruleType = (String) this.getView().getFormShowParameter().getCustomParam("ruleType");
            if (StringUtils.isEmpty(ruleType)) {
                throw new KDBizException(ResManager.loadKDString("规则类型不能为空。", "EmrRuleExecRecordListPlugin_5", "epm-emr-formplugin", new Object[0]));
            }
            List<String> ruleTypes = EmrRuleConstant.RULE_TYPE_FILTER_CONDITION_MAP.get(ruleType);
            if (CollectionUtils.isNotEmpty(ruleTypes)) {
                QFilter ruleQFilter = new QFilter("ruletype", "in", ruleTypes);
                ruleQFilter.and(new QFilter("model", "=", modelId));
                ruleQFilter.and(new QFilter("domain", "=", domainId));
                DynamicObjectCollection rules = QueryServiceHelper.query("emr_rule_entity", "id", new QFilter[]{ruleQFilter});
                if (CollectionUtils.isNotEmpty(rules)) {
                    triggerIds = new HashSet<>(rules.size());
                    triggerIds.addAll(rules.stream().map(r -> r.getLong("id")).collect(Collectors.toSet()));
                }
            }
        }

        // Read back by the bizmodelnumber and bizmodelname branches of packageData.
        this.getPageCache().put("model", modelId.toString());

        //基本条件：
        //日志类型为可显示的类型
        //规则ID in (规则id1,规则id2,.....)
        //or 运行规则id in (任务id1,...,模板id1...)
        QFilter customQFilter = new QFilter("type","in",RuleLogTypeEnum.getShowValueList());
        if(CollectionUtils.isNotEmpty(triggerIds)) {
            // A log matches if either its rule or its trigger id is in the set, so one set covers
            // both rule ids and task or template ids.
            customQFilter.and(new QFilter("rule","in",triggerIds).or("triggerid","in",triggerIds));
        }else{
            // The condition "1" = 0 matches nothing, so an empty id set shows an empty list
            // instead of every log of the shown types.
            customQFilter.and(new QFilter("1","=",0));
        }
        e.addCustomQFilter(customQFilter);
    }

    /**
     * Only text columns are reformatted; the row's stored values stay unchanged and only the
     * displayed text is replaced.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if(TextColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String fieldKey = ((TextColumnDesc) e.getSource()).getKey();
            // Debug and merge logs get fixed labels. Any other type is named after its trigger
            // record.
            if("opname".equals(fieldKey)){
                String type = e.getRowData().getString("type");
                Long tid = e.getRowData().getLong("triggerid");
                String value = "";
                //type:任务 模板 调试 合并
                if(RuleLogTypeEnum.RULE_DEBUG.getValue().equals(type)){
                    value = ResManager.loadKDString("调试", "EmrRuleLogListPlugin_2", "epm-emr-formplugin", new Object[0]);
                }else if(RuleLogTypeEnum.MERGE.getValue().equals(type)){
                    value = ResManager.loadKDString("智能合并", "EmrRuleLogListPlugin_3", "epm-emr-formplugin", new Object[0]);
                }else{
                    //调度名称 模板名称
                    value = getTriggerName(type,tid);
                }
                e.setFormatValue(value);
            }else if("param".equals(fieldKey)){
                // The model custom param must be a Long here, or the cast fails, whereas setFilter
                // only uses its string form.
                Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
                // The stored param is unzipped and Base64-decoded, then turned into rule params.
                // Each one shows as "dimension:member" using only its first member id, joined by
                // commas. For example, two params give "D1…:M1…,D2…:M2…". An unknown dimension or
                // member leaves its side empty.
                List<RuleParam> ruleParams = RuleExecuteServiceHelper.serializeRuleParam(GZIPUtils.unZipAndBase64(e.getRowData().getString("param")));
                EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
                String value = ruleParams.stream().map(p ->
                    Optional.ofNullable(emrModelCache.getDimensionById(p.getDimId())).map(d -> d.getNumber()+SystemSeparator.NAME_AND_NUMBER+d.getName()).orElse("") +
                    ":" +
                    Optional.ofNullable(EmrMemberCacheHelper.get(modelId,p.getDimId()).getMember(p.getMemberIds().get(0))).map(m -> m.getNumber()+SystemSeparator.NAME_AND_NUMBER+m.getName()).orElse("")
                ).collect(Collectors.joining(","));
                e.setFormatValue(value);
            }else if("rulename".equals(fieldKey)){
                //名称
                long ruleId = e.getRowData().getLong("rule");
                // Cached under class name plus rule id, so rows sharing a rule reuse one query
                // within the thread cache.
                DynamicObject rule = ThreadCache.get(this.getClass().getName() + ruleId +"getRuleName", () -> {
                    return QueryServiceHelper.queryOne("emr_rule_entity", "name", new QFilter[]{new QFilter("id", "=", ruleId)});
                });
                // With no matching rule the column keeps its default text.
                if(rule!=null){
                    e.setFormatValue(rule.getString("name"));
                }
            }else if("bizmodelnumber".equals(fieldKey) || "bizmodelname".equals(fieldKey)){
                //名称 编号
                Long bizModelId = e.getRowData().getLong("bizmodel");
                if(IDUtils.isNotNull(bizModelId)){
                    // The key includes the field key, so number and name for the same biz model
                    // are cached separately.
                    String value = ThreadCache.get(fieldKey+bizModelId, () -> {
                        try{
                            // Any failure, such as a missing model in the page cache or an unknown
                            // biz model, is caught and gives null as the shown value.
                            BizModelBean bizModelBean = (BizModelBean) EmrModelCacheHelper.get(LongUtil.toLong(this.getPageCache().get("model"))).getBizModelById(bizModelId);
                            return "bizmodelnumber".equals(fieldKey)?bizModelBean.getNumber():bizModelBean.getNameString();
                        }catch(Exception exception){
                            return null;
                        }
                    });
                    e.setFormatValue(value);
                }
            }
        }
    }

    /**
     * Only task and template types are looked up. Any other type, or an id with no record, yields
     * an empty string, and that result is cached per type and id.
     */
    private String getTriggerName(String type,Long tid){
        return ThreadCache.get("rule_log_trigger_name_"+type+"_"+tid, () -> {
            DynamicObject dyn = null;
            if(RuleLogTypeEnum.TASK.getValue().equals(type)){
                dyn = QueryServiceHelper.queryOne("emr_rule_task_entity", "name", new QFilter[]{new QFilter("id", "=", tid)});
            }else if(RuleLogTypeEnum.TEMPLATE.getValue().equals(type)){
                dyn = QueryServiceHelper.queryOne("emr_templateentity", "name", new QFilter[]{new QFilter("id", "=", tid)});
            }
            if(dyn!=null){
                return dyn.getString("name");
            }
            return "";
        });
    }

    /**
     * A visibility of 0 hides each column whose field key is in HIDE_FIELDS.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn listColumn : listColumns)
        {
            if(HIDE_FIELDS.contains(listColumn.getListFieldKey())){
                listColumn.setVisible(0);
            }
        }
    }


    /**
     * Acts only on the emr_rule_loglist form. Null search fields are stored as an empty string,
     * otherwise as JSON, in txtsearchfields before the refresh operation is invoked.
     */
    public void search(SearchEnterEvent searchEnterEvent) {
        String formId = this.getView().getFormShowParameter().getFormId();
        if (!"emr_rule_loglist".equals(formId)) {
            return;
        }
        if (searchEnterEvent.getSearchFields() == null) {
            this.getModel().setValue("txtsearchfields", "");
        } else {
            String txtsearchfields = SerializationUtils.toJsonString(searchEnterEvent.getSearchFields());
            this.getModel().setValue("txtsearchfields", txtsearchfields);
        }
        this.getView().invokeOperation("refresh");
    }
}
