/*
 * Backs the edit page of a configuration rule whose body is edited in an embedded front-end custom
 * control. Toolbar clicks and refreshes push requests to the control through SendToVue, and the
 * control answers with custom events that customEvent dispatches, mostly to
 * EmrConfigRulePluginHelper. A save is two-step: itemClick stores the submit flag in the page
 * cache and asks the front end for its data, then the EVENT_SAVE reply carries that data and
 * triggers the transactional save. Dialogs opened by the helper come back through closedCallBack,
 * routed by action id; the page cache carries the submit flag, the modified flag and the last
 * refresh time between requests.
 */
package kd.epm.emr.formplugin.rules.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.emr.business.rules.calcconfigrule.service.EmrConfigRuleService;
import kd.epm.emr.formplugin.rules.AbstractRuleEditPlugin;
import kd.epm.emr.formplugin.rules.base.EmrConfigRulePluginHelper;
import kd.epm.emr.formplugin.rules.utils.RuleFormUtils;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.common.bean.epdm.IMVariableConfig;
import kd.epm.epbs.common.constant.IntegratedModeConstants;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.integratedmode.EpdmPluginCallbackEvent;
import kd.epm.epbs.common.integratedmode.IMColumn;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.integratedmode.UiDataModeEnum;
import kd.epm.epbs.common.integratedmode.WriteTargetNodeConfig;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.user.UserMemoryService;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.TXUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 配置规则编辑页面
 */
public class EmrConfigRuleEditPlugin extends AbstractRuleEditPlugin {


    /**
     * Page-cache key whose "true" value makes isModify report the page as modified; a successful
     * save removes it.
     */
    public static final String IS_MODIFY = "isModify";


    @Override
    public void initialize() {
        super.initialize();
        // Registers the toolbar so its buttons reach itemClick.
        this.addItemClickListeners("toolbarap");
    }


    @Override
    public void customEvent(CustomEventArgs evt) {
        String key = evt.getEventName();
        String args = evt.getEventArgs();
        // The arguments are parsed once here and shared by every branch, including those that
        // ignore them.
        JSONObject obj = JSONObject.parseObject(args);
        //获取自定义控件数据
        switch (key) {
            case "EVENT_INIT":
                // Answers the front end's init request by echoing the request type back as both
                // type and payload.
                this.SendToVue(new EpdmPluginCallbackEvent(IntegratedModeConstants.RequestType.EVENT_INIT.name(), IntegratedModeConstants.RequestType.EVENT_INIT.name()));
                break;
            case "DATA_INIT":
                EmrConfigRulePluginHelper.get().initialize(this.getView());
                break;
            case "EVENT_TREE_INIT":
                EmrConfigRulePluginHelper.get().treeInit(this.getView());
                break;
            case "EVENT_F7":
                EmrConfigRulePluginHelper.get().f7Click(this, obj);
                break;
            case "EVENT_CALC_FIELD":
                EmrConfigRulePluginHelper.get().calcFields(this, obj, key, "epdm_analysis_func_undm");
                break;
            case "EVENT_WRITE_TARGET":
                EmrConfigRulePluginHelper.get().openTargetForm(this, obj);
                break;
            case "EVENT_SAVE": {
                // Reads the flag itemClick stored before asking for data; a missing value parses
                // as false, so a plain save is the default.
                boolean isSubmit = Boolean.parseBoolean(this.getPageCache().get("bar_submit"));
                RuleBean rule = this.getRule(isSubmit);

                // The rule must carry at least one logic; only the first one receives the script
                // expression.
                RuleLogic ruleLogic = rule.getLogics().get(0);
                // Writing the supplemented text back into obj makes saveCustomControlContent store
                // the same content as the logic's script expression.
                String content = supplementUiData(obj.getString("data"), rule);
                obj.put("data", content);
                ruleLogic.setScriptExpression(content);
                if (isSubmit) {
                    // The commit expression is set only on submit; a plain save changes only the
                    // working expression.
                    ruleLogic.setCommitScriptExpression(content);
                }

                // When checkSave rejects the rule, nothing is saved and this method shows no
                // message of its own.
                if (this.checkSave(rule)) {
                    try {
                        // Both saves run in one new transaction, so the rule and the control
                        // content commit or roll back together.
                        TXUtils.requiresNew(tx -> {
                            doSave(rule);
                            saveCustomControlContent(obj);
                        });

                        String msg = ResManager.loadKDString("保存成功。", "EmrConfigRuleEditPlugin_1", "epm-emr-formplugin", new Object[]{});
                        if (isSubmit) {
                            msg = ResManager.loadKDString("提交成功。", "EmrConfigRuleEditPlugin_2", "epm-emr-formplugin", new Object[]{});
                        }
                        this.getView().showSuccessNotification(msg);

                        // Clearing both the cache flag and the model's changed state makes
                        // isModify return false after a successful save.
                        this.getPageCache().remove(IS_MODIFY);
                        this.getModel().setDataChanged(false);
                    } catch (Exception e) {
                        log.error("保存失败", e);
                        this.getView().showErrorNotification(e.getMessage());
                    }
                }
            }
            break;
            case "EVENT_QUERY_TABLE_INFO":
                EmrConfigRulePluginHelper.get().queryTableInfo(this.getView(), obj);
                break;
            case "EVENT_F8":
                EmrConfigRulePluginHelper.get().f8Click(this, getModelId(), obj);
                break;
            case "EVENT_PREVIEW_MODEL": {
                //从用户缓存中读取填写的维度维值信息
                UserMemoryProp userMemoryProp = new UserMemoryProp("emr_rule_task_param", AppTypeEnum.EMR.getAppNum(), new UserMemoryProp.Tree("rule", "rule"));
                UserMemoryBean userMemoryBean = new UserMemoryBean(userMemoryProp);
                UserMemoryService.create().query(userMemoryBean, Collections.singleton(LongUtil.toLong(this.getModelValue("ruleid"))));
                JSONObject dimValues = userMemoryBean.getSrcJson("rule");

                EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getModelId());
                BizModelDomainBean bizModelDomainBean = epbsModelCache.getBizModelDomainById(((Long) this.getModelValue("domainid_id")));
                Map<String, Object> variableNumberValueMap = new HashMap<>();

                //数据预览的时候，前端使用的是dim1,dim2 维度编码，后端使用的是维度ID+字符串，这里需要转换
                //用于存储 维度编码-维值
                BizRuleExecParam.BizRuleExecCommonParam commonParam = new BizRuleExecParam.BizRuleExecCommonParam();

                // Only dimensions of the rule's domain that have a stored value are used; the
                // stored text is parsed and the first entry's member id is taken.
                bizModelDomainBean.getDimensions().forEach(id -> {
                    if (dimValues.get(id + "") != null) {
                        DimensionBean dimension = epbsModelCache.getDimensionById(id);
                        String string = dimValues.get(id + "").toString();
                        Map<Long, Integer> memberToMap = RuleFormUtils.parseMemberToMap(string);
                        Long memberId = memberToMap.entrySet().iterator().next().getKey();
                        MemberBean member = EpbsMemberCacheHelper.get(getModelId(), dimension.getId()).getMember(memberId);
                        // Members no longer found in the cache are skipped, so their dimension
                        // takes no part in the preview.
                        if (Objects.nonNull(member)) {
                            // Each member number is stored under two keys, the dimension number
                            // itself and its converted field name, each mapped to a one-element
                            // list, because the front end and back end name dimensions
                            // differently.
                            variableNumberValueMap.put(dimension.getNumber(), Collections.singletonList(member.getNumber()));
                            //编码外再包一层
                            variableNumberValueMap.put(BizModelErInitHelper.convertFieldName(dimension.getNumber()), Collections.singletonList(member.getNumber()));

                            // The same dimension and member also go into the common parameters
                            // passed to the query.
                            commonParam.addCommonParamPair(dimension.getNumber(), member.getId(), member.getNumber());
                        }
                    }
                });

                // The preview runs on the unsaved data just sent by the front end, in PREVIEW
                // mode, and the response is returned to the control.
                EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> query = EmrConfigRulePluginHelper.get().query(getModelId(), (Long) this.getModelValue("domainid_id"),
                        getRuleId(), obj.getString("data"), UiDataModeEnum.PREVIEW, commonParam.getParams(), variableNumberValueMap);
                this.SendToVue(new EpdmPluginCallbackEvent(IntegratedModeConstants.RequestType.EVENT_PREVIEW_MODEL.name(), query));
                break;
            }
            case "EVENT_GET_VARIABLES":
                // Sends the variables available for this model and domain to the control.
                Map<String, List<IMVariableConfig>> variables = EmrConfigRuleService.returnVariables(getModelId(), LongUtil.toLong(this.getValue("domainid_id")));
                this.SendToVue(new EpdmPluginCallbackEvent(IntegratedModeConstants.RequestType.EVENT_GET_VARIABLES.name(), variables));
                break;
            default:
                break;
        }
    }

    /**
     * 补充 UI 数据
     */
    private String supplementUiData(String uiDataContent, RuleBean rule) {
        // When the content does not parse into UiData, it is returned unchanged without the
        // identifying fields.
        UiData data = JSONUtils.parse(uiDataContent, UiData.class);
        if (Objects.nonNull(data)) {
            data.setApp("rule");
            data.setModelId(rule.getModelId());
            data.setDomainId(rule.getDomainId());
            data.setRuleId(rule.getId());
            return JSONUtils.toString(data);
        }

        return uiDataContent;
    }

    @NotNull
    private Long getRuleId() {
        // The rule id is taken from the page model's "ruleid" field.
        return LongUtil.toLong(this.getModelValue("ruleid"));
    }


    /**
     * 保存前端数据
     */
    private void saveCustomControlContent(JSONObject obj) {
        EmrConfigRulePluginHelper.get().save(this, obj);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_save":
                // Neither button saves directly; each records whether this is a submit and asks
                // the front end to send its data back as EVENT_SAVE.
                this.getPageCache().put("bar_submit", "false");
                this.SendToVue(new EpdmPluginCallbackEvent(IntegratedModeConstants.ResponseType.DATA_SAVE.name(), null));
                break;
            case "bar_submit":
                this.getPageCache().put("bar_submit", "true");
                this.SendToVue(new EpdmPluginCallbackEvent(IntegratedModeConstants.ResponseType.DATA_SAVE.name(), null));
                break;
            case "bar_preview":
                // Asks the front end to start a preview, which comes back as EVENT_PREVIEW_MODEL.
                this.SendToVue(new EpdmPluginCallbackEvent(IntegratedModeConstants.ResponseType.DATA_PREVIEW_MODEL.name(), null));
                break;
            default:
                super.itemClick(evt);
                break;
        }
        //操作按钮是否有修改过，都重置为没有修改的状态
        this.getModel().setDataChanged(false);
    }


    @Override
    public void refreshPage() {
        //加一个防抖动
        try {
            // Debounce: a refresh within 3000 ms of the last one is ignored; with the last at
            // 10000 ms, a call at 12500 ms (difference 2500) returns, while one at 13001 ms
            // proceeds. An unparsable stored value is swallowed and the refresh proceeds.
            String lastRefreshTime = this.getPageCache().get("lastRefreshTime");
            if (lastRefreshTime != null) {
                long last = Long.parseLong(lastRefreshTime);
                if (System.currentTimeMillis() - last <= 3000) {
                    //不理会
                    return;
                }
            }
        } catch (Exception e) {

        }

        // The timestamp is recorded before the rule id is checked, so even a refresh that sends
        // nothing restarts the window.
        this.getPageCache().put("lastRefreshTime", String.valueOf(System.currentTimeMillis()));
        Long ruleId = getRuleId();
        // Only a saved rule with a valid id has stored UI data to send; otherwise nothing is
        // pushed.
        if (LongUtil.isvalidLong(ruleId)) {
            UiData data = IntegratedModeUtils.getUiData(ruleId);
            this.SendToVue(new EpdmPluginCallbackEvent(IntegratedModeConstants.ResponseType.DATA_SWITCH.name(), data));
        }
    }

    @Override
    protected RuleBean getRule(boolean isCommit) {
        RuleBean rule = super.getRule(isCommit);
        // Marks the rule as a configuration rule, then gives each logic a name and code suffixed
        // with the current milliseconds; with name "R" and now 123456, the logic name becomes
        // "R_123456".
        rule.setRuleType(RuleTypeEnum.CONFIG_CONFIGRULE.getValue());
        rule.getLogics().forEach(ruleLogic -> {
            long now = System.currentTimeMillis();
            ruleLogic.setLogicName(rule.getName() + "_" + now);
            ruleLogic.setLogicCode(rule.getNumber() + "_" + now);
        });
        return rule;
    }

    /**
     * 判断是否修改
     */
    @Override
    public boolean isModify() {
        // The page counts as modified when either the cached flag or the model's own changed state
        // says so.
        return Boolean.parseBoolean(this.getPageCache().get(IS_MODIFY)) || this.getModel().getDataChanged();
    }

    /**
     * 发送消息至自定义控件给前端界面
     */
    private <T> void SendToVue(EpdmPluginCallbackEvent<T> data) {
        // All messages to the front end go through the control with key "customcontrolap"; setData
        // delivers the payload to it.
        CustomControl custom = (CustomControl) this.getView().getControl("customcontrolap");
        custom.setData(data);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        // The label is refreshed from the model's number and name only when the closed form
        // returned a Map.
        if ("refresh_form".equals(actionId) && closedCallBackEvent.getReturnData() instanceof Map) {
            EmrConfigRulePluginHelper.get().setLabel(this.getView(), (String) this.getModelValue("number"), (String) this.getModelValue("name"));
        } else if (IntegratedModeConstants.RequestType.EVENT_CALC_FIELD.name().equals(actionId)) {
            EmrConfigRulePluginHelper.get().calcFieldCallback(this, closedCallBackEvent);
        } else if ("memberf7_callback".equals(actionId)) {
            EmrConfigRulePluginHelper.get().f7ClickCallback(this, closedCallBackEvent);
        } else if (IntegratedModeConstants.RequestType.EVENT_WRITE_TARGET.name().equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A dialog closed without return data sends nothing; otherwise the returned text is
            // parsed into a write-target config and forwarded to the control.
            if (Objects.nonNull(returnData)) {
                WriteTargetNodeConfig writeTargetNodeConfig = JSONUtils.parse(returnData.toString(), WriteTargetNodeConfig.class);
                this.SendToVue(new EpdmPluginCallbackEvent(IntegratedModeConstants.RequestType.EVENT_WRITE_TARGET.name(), writeTargetNodeConfig));
            }
        } else if (actionId.contains("#")) {
            // Composite action ids carry extra values after "#"; for "EVENT_F8#x#y", "x" and "y"
            // are passed on, so such an id needs at least three parts.
            String[] split = actionId.split("#");
            if (IntegratedModeConstants.RequestType.EVENT_F8.name().equals(split[0])) {
                EmrConfigRulePluginHelper.get().f8ClickCallback(this, getModelId(), split[1], split[2], closedCallBackEvent);
            }
        }
    }
}
