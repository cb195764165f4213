package kd.epm.emr.formplugin.rules.edit;
import com.google.common.collect.Sets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleOriginPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetValueVo;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.ShareRuleHelper;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 分成分摊规则列表插件
 */
public class ShareRulePlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener {
    /*
     * 工具栏点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Each branch handles one toolbar item key. The branches that return instead of breaking
        // end the whole method, which is safe only because nothing follows the switch.
        switch (evt.getItemKey()) {
            case "bar_save": //保存
                beforeSave();
                // The save steps run in this order: beforeSave, then getRule(false), then
                // afterSave. The status becomes "saved, not submitted" only after afterSave
                // returns.
                RuleBean rule = this.getRule(false);
                this.afterSave(rule);
                this.setStatus(RuleStatusEnum.RuleLogicStatusEnum.SaveUnSubmit);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ShareRulePlugin_3", "epm-emr-formplugin", new Object[0]));
                break;
            case "bar_submit": //提交
                // Nothing is submitted here. The real work runs in the "commitCallBack" confirm
                // handler, so this key must match that handler's callback id.
                this.getView().showConfirm(ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？", "ShareRulePlugin_4", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("commitCallBack", this));
                break;
            case "bar_enable": //启用
                this.switchRuleStatus(RuleStatusEnum.ENABLE);
                this.writeLog((IOperationTypeInfo) OperationTypeEnum.ENABLE, OperationMsgUtil.getEnableSucWithNumber((String) this.getModelValue("rulenumber")));
                break;
            case "bar_disable": //禁用
                this.switchRuleStatus(RuleStatusEnum.DISABLE);
                this.writeLog((IOperationTypeInfo) OperationTypeEnum.DISABLE, OperationMsgUtil.getEnableFailWithNumber((String) this.getModelValue("rulenumber")));
                break;
            case "bar_executelog": //执行日志
                String ruleId = (String) this.getModelValue("ruleid");
                IFormView view = this.getView();
                IFormView mainPageView = view.getMainView();
                ListShowParameter formShowParameter = new ListShowParameter();
                if (StringUtils.isNotEmpty(ruleId)) {
                    // The tab id joins this page id, the item key and the rule id, so each editor
                    // page gets at most one log tab per rule.
                    String pageId = this.getView().getPageId() + evt.getItemKey() + ruleId;
                    // If the log tab is already open, it is brought forward and its list refreshed
                    // instead of opening a second tab.
                    if (null != mainPageView && null != mainPageView.getView(pageId)) {
                        IFormView childView = mainPageView.getView(pageId);
                        childView.activate();
                        BillList billList = childView.getControl("billlistap");
                        billList.refresh();
                        view.sendFormAction(childView);
                        return;
                    } else {
                        // With an empty rule id no page id is set, so every click opens a new log
                        // tab.
                        formShowParameter.setPageId(pageId);
                    }
                }
                formShowParameter.setBillFormId("emr_rule_log");
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), this.getBizAppId());
                formShowParameter.setCustomParam("model", this.getModelId());
                formShowParameter.setCustomParam("domain", this.getDomainId());
                formShowParameter.setCustomParam("type", RuleLogTypeEnum.RULE_DEBUG.getValue());
                formShowParameter.setCustomParam("triggerIds", SerializationUtils.toJsonString(Sets.newHashSet(LongUtil.toLong(ruleId))));
                this.getView().showForm(formShowParameter);
                break;
            case "bar_refresh": //刷新
                // Unsaved edits are not discarded silently. The reload then waits for the
                // "refreshConfirm" callback.
                if(this.isModify()){
                    //需要弹出是否刷新确认框
                    this.getView().showConfirm(ResManager.loadKDString("存在未保存的内容，是否刷新？", "ShareRulePlugin_5", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshConfirm", this));
                    break;
                }
                Long ruleid = LongUtil.toLong(this.getModelValue("ruleid"));
                if(IDUtils.isNotNull(ruleid)){
                    this.getModel().deleteEntryData("entryentity");
                    // Dropping the cached row index makes initPageData show the first logic again,
                    // because an empty cache value means index 0.
                    this.getPageCache().remove("pageCacheRowIdx");
                    this.clearLogicParams();
                    this.initPageData(ruleid);
                }
                // This notification is shown even when there is no rule id and nothing was
                // reloaded.
                this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "ShareRulePlugin_6", "epm-emr-formplugin", new Object[0]));
                break;
            case "bar_close": //关闭
                if(this.isModify()){
                    //需要弹出是否退出确认框
                    this.getView().showConfirm(ResManager.loadKDString("存在未保存的内容，是否退出？", "ShareRulePlugin_7", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closeConfirm", this));
                    break;
                }
                this.getView().close();
                break;
            case "btn_autoref": // 自动引用
                this.autoRef();
                break;
            case "bar_debug": //调试
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // Debugging needs at least one saved logic and no unsaved edits. Both cases show
                // the same "please save" tip as a missing rule id.
                if (CollectionUtils.isEmpty(entryEntity) || this.isModify()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请保存规则。", "ShareRulePlugin_8", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                Long ruleid1 = LongUtil.toLong(this.getModel().getValue("ruleid"));
                if (IDUtils.isNull(ruleid1)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请保存规则。", "ShareRulePlugin_8", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                this.openDebugPage(ruleid1);
                break;
            default:
                break;
        }
    }

    /**
     * 自动引用
     */
    private void autoRef() {
        Long autoRef_targetModelId = this.getF7ControlId("target_model");
        if (IDUtils.isNull(autoRef_targetModelId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择目标模型。", "ShareRulePlugin_9", "epm-emr-formplugin", new Object[0]));
            return;
        }
        // This page-cache flag marks an auto-reference run in progress. It is removed at the end
        // of the method.
        this.getPageCache().put("is_autoref_operate","true");
        Long autoRef_originModelId = this.getF7ControlId("origin_model");
        Long autoRef_shareFactorId = this.getF7ControlId("factor_sharefactor");
        long modelId = this.getModelId();
        // 因子中属于分组维度的维度字段
        List<Long> factorIsGroupDimFieldIdList = this.getFactorIsGroupDimFieldId();
        List<ShareRuleTargetValueVo> shareRuleTargetValueVos = ShareRuleHelper.autoRef(modelId, autoRef_targetModelId, autoRef_originModelId, autoRef_shareFactorId, new HashSet<>(factorIsGroupDimFieldIdList), this.isNeedSelectFactor());
        if (CollectionUtils.isNotEmpty(shareRuleTargetValueVos)) {
            // Collectors.toMap throws IllegalStateException if two returned values share a target
            // dimension field id.
            Map<Long, ShareRuleTargetValueVo> targetFieldIdMap = shareRuleTargetValueVos.stream().collect(Collectors.toMap(ShareRuleTargetValueVo::getTargetDimFieldId, Function.identity()));
            DynamicObjectCollection targetStorageEntity = this.getModel().getEntryEntity("target_storageentity");
            if (CollectionUtils.isNotEmpty(targetStorageEntity)) {
                boolean keepNoHitSource = Boolean.TRUE.equals(this.getModel().getValue("keepnohitsource"));
                Map<Long, ShareRuleTargetValueVo> noHitTargetFieldIdMap = null;
                // Origin-only values are looked up only when "keep no-hit source" is checked.
                // Otherwise the no-hit map stays null and no no-hit value is filled.
                if (keepNoHitSource) {
                    List<ShareRuleTargetValueVo> originOnlyVos = ShareRuleHelper.autoRefOriginOnly(modelId, autoRef_targetModelId, autoRef_originModelId);
                    if (CollectionUtils.isNotEmpty(originOnlyVos)) {
                        noHitTargetFieldIdMap = originOnlyVos.stream().collect(Collectors.toMap(ShareRuleTargetValueVo::getTargetDimFieldId, Function.identity()));
                    }
                }
                int rowIndex = -1;
                for (DynamicObject dynamicObject : targetStorageEntity) {
                    // The index is advanced before any skip so it always equals this row's
                    // position in target_storageentity.
                    rowIndex++;
                    long targetDimFieldId = dynamicObject.getLong("target_dimfieldid");
                    if (IDUtils.isNull(targetDimFieldId)) {
                        continue;
                    }
                    // 已存在值不自动引用
                    if (StringUtils.isNotEmpty(dynamicObject.getString("target_membervalue")) && !dynamicObject.getBoolean("target_issystem")) {
                        continue;
                    }
                    ShareRuleTargetValueVo shareRuleTargetValueVo = targetFieldIdMap.get(targetDimFieldId);
                    if(shareRuleTargetValueVo == null){
                        continue;
                    }
                    // 成员值使用映射关系展示
                    this.setControlValue("target_membervalue", ShareRuleHelper.getTargetValueShowValue(modelId, autoRef_targetModelId, shareRuleTargetValueVo), JSONUtils.toString(shareRuleTargetValueVo),rowIndex);
                    String source = shareRuleTargetValueVo.getSource();
                    this.getModel().setValue("target_source", source, rowIndex);
                    this.getModel().setValue("target_importsettingid", shareRuleTargetValueVo.getImportSettingId(), rowIndex);
                    // An existing no-hit source value is never overwritten.
                    if (keepNoHitSource && noHitTargetFieldIdMap != null && StringUtils.isEmpty(dynamicObject.getString("target_nohitsource_value"))) {
                        ShareRuleTargetValueVo noHitVo = noHitTargetFieldIdMap.get(targetDimFieldId);
                        if (noHitVo != null) {
                            this.setControlValue("target_nohitsource", ShareRuleHelper.getTargetValueShowValue(modelId, autoRef_targetModelId, noHitVo), JSONUtils.toString(noHitVo), rowIndex);
                        }
                    }
                }
            }
        }
        this.getPageCache().remove("is_autoref_operate");
    }

    /**
     * 打开调试页面
     */
    private void openDebugPage(Long ruleId) {
        IFormView view = this.getView();
        IFormView mainPageView = view.getMainView();
        FormShowParameter fsp = new FormShowParameter();
        // 标签标识
        if (IDUtils.isNotNull(ruleId)) {
            // The debug tab id follows the same pattern as the log tab, so one debug tab per rule
            // is reused.
            String pageId = this.getView().getPageId() + "bar_debug" + ruleId;
            if (null != mainPageView && null != mainPageView.getView(pageId)) {
                IFormView childView = mainPageView.getView(pageId);
                childView.activate();
                view.sendFormAction(childView);
                return;
            } else {
                fsp.setPageId(pageId);
            }
        }
        fsp.setCaption(ResManager.loadKDString("%s-分成分摊规则调试", "ShareRulePlugin_10", "epm-emr-formplugin", new Object[]{this.getModel().getValue("rulename")}));
        fsp.setFormId("emr_sharerule_debug");
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(fsp, this.getView(), this.getBizAppId());
        fsp.setCustomParam("ruleid", ruleId);
        // The debug page opens on the currently selected logic row.
        fsp.setCustomParam("logicIndex", String.valueOf(this.getSelectRowIndex("entryentity")));
        this.getView().showForm(fsp);
    }

    /**
     * 初始化界面数据。
     */
    private void initPageData(Long ruleId) {
        // Field values are set inside beginInit/endInit. The cache_isinitdata flag marks the
        // loading phase until the end of this method.
        this.getModel().beginInit();
        this.getPageCache().put("cache_isinitdata", "true");
        // With no logics the commit status stays "saved, not submitted". Otherwise the loop
        // overwrites it, so the last logic's segment_status wins.
        String rulesCommitStatus = RuleStatusEnum.RuleLogicStatusEnum.SaveUnSubmit.getValue();
        DynamicObject ruleDyn = BusinessDataServiceHelper.loadSingle(ruleId, "emr_rule_entity");
        // This assumes the loaded rule has a category. A null category would throw here.
        String categoryId = ruleDyn.getDynamicObject("rulecategory").getString("id");
        String categoryName = ruleDyn.getDynamicObject("rulecategory").getString("name");
        String categoryEntity = (String) this.getFormCustomParam("categoryEntity");
        this.getModel().setValue("model", ruleDyn.getLong("model_id"));
        this.getModel().setValue("domain", ruleDyn.getLong("domain_id"));
        this.getModel().setValue("ruleid", ruleId);
        this.getModel().setValue("rulenumber", ruleDyn.getString("number"));
        this.getModel().setValue("rulename", ruleDyn.getString("name"));
        this.getModel().setValue("rulesource", ruleDyn.getString("sourcetype"));
        this.getModel().setValue("rulestatus", ruleDyn.getString("status"));
        this.getModel().setValue("ruledesc", ruleDyn.getString("description"));
        this.getPageCache().put("sequence", String.valueOf(ruleDyn.getInt("sequence")));

        DynamicObjectCollection ruleAssignTemplates = QueryServiceHelper.query("emr_rule_assigntemplate", "template,templategroup", new QFilter("rule", "=", ruleDyn.getLong("id")).toArray());
        if (CollectionUtils.isNotEmpty(ruleAssignTemplates)) {
            DynamicObjectCollection templates = new DynamicObjectCollection();
            DynamicObject[] assignTemplates = BusinessDataServiceHelper.load(ruleAssignTemplates.stream().map(ruleAssignTemplate -> ruleAssignTemplate.getLong("template")).toArray(), EntityMetadataCache.getDataEntityType("emr_templateentity"));
            for (DynamicObject assignTemplate : assignTemplates) {
                templates.add(assignTemplate);
            }
            if (CollectionUtils.isNotEmpty(templates)) {
                this.getModel().setValue("templates", templates);
            }
        }
        // The logic rows are cleared first so the batch-created rows start at index 0 and line up
        // with logicListIndex.
        this.getModel().deleteEntryData("entryentity");
        DynamicObjectCollection logics = ruleDyn.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isNotEmpty(logics)) {
            String cacheRowIndex = this.getPageCache().get("pageCacheRowIdx");
            // Example: with three logics and a cached index "1", only the second logic is loaded
            // into the form fields. A non-numeric cached value makes parseInt throw.
            int logicIndex = (StringUtils.isEmpty(cacheRowIndex) ? 0 : Integer.parseInt(cacheRowIndex));
            // 多条逻辑优化，批量创建
            int logicListIndex = 0;
            this.getModel().batchCreateNewEntryRow("entryentity", logics.size());
            // 处理逻辑
            for (DynamicObject logic : logics) {
                rulesCommitStatus = logic.getString("segment_status");
                String segmentExpression = logic.getString("segment_expression");
                if (StringUtils.isNotBlank(segmentExpression)) {
                    // A logic with a blank expression, or one that parses to null, leaves its
                    // batch-created card row empty.
                    ShareRulePageVo pageVo = kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper.parseShareRulePageVo(segmentExpression);
                    long logicId = logic.getLong("id");
                    if (pageVo != null) {
                        pageVo.setLogicId(logicId);
                        // 切换到指定逻辑展示
                        if (logicListIndex == logicIndex) {
                            this.pageVo2Data(pageVo);
                        }
                        this.getModel().setValue("cardlogicid", logicId, logicListIndex);
                        this.getModel().setValue("cardlogicnumbername", pageVo.getLogicName(), logicListIndex);
                        this.getModel().setValue("cardlogicname", pageVo.getLogicName(), logicListIndex);
                        this.getModel().setValue("cardlogicnumber", pageVo.getLogicNumber(), logicListIndex);
                        ShareRuleOriginPageVo shareRuleOriginPageVo = pageVo.getShareRuleOriginPageVo();
                        if (shareRuleOriginPageVo != null) {
                            this.getModel().setValue("cardorigin_logicimport", shareRuleOriginPageVo.getLogicImportValue(), logicListIndex);
                        }
                        this.getModel().setValue("cardcontentjson", JSONUtils.toString(pageVo), logicListIndex);
                    }
                }
                // The counter advances for every logic, including skipped ones, so card rows stay
                // aligned with the stored logic order.
                logicListIndex++;
            }
        }
        // The field shows the category name, while the category id is kept only in the page cache.
        this.getModel().setValue("rulecategory", categoryName);
        String finalRulesCommitStatus = rulesCommitStatus;
        // A value already present in ThreadCache under this key takes precedence over the computed
        // status. The key is removed at the end so the next load computes it again.
        this.getModel().setValue("rulescommitstatus", ThreadCache.get("rulescommitstatus",()->finalRulesCommitStatus));
        this.getPageCache().put("categoryId", categoryId);
        this.getPageCache().put("categoryEntity", categoryEntity);
        this.getModel().endInit();
        // The steps below run after endInit and updateView, outside the init block, and only after
        // the rows and fields above are filled.
        this.getView().updateView();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            this.setLogicSetVisible(true);
        }
        this.setModelField(this.getF7ControlId("origin_model"), "origin_field", null);
        this.setModelField(this.getF7ControlId("target_model"), "target_field", null);
        this.showFactorCorrectContent();
        this.showImportRule();
        // The init flag is cleared only after the dependent field lists, factor content and import
        // rule have been shown.
        this.getPageCache().remove("cache_isinitdata");
        ThreadCache.remove("rulescommitstatus");
    }

}
