/*
 * Drives the edit page of a configuration-type calculation rule. The rule header is loaded or
 * initialised into the form model, and logic segments are exchanged with a front-end custom
 * control: SendToVue messages go out, and customEvent requests come back in. Header fields live in
 * the form model, while category id, category entity, sequence, the debug segment, debug
 * parameters and the last primaryKey live in the page cache, and getRule rebuilds a RuleBean from
 * both on every call. Saving, submitting, enabling and deleting go through RuleSaveHelper, and
 * dirty checks compare that rebuilt bean with the copy from getOriginFromDB. Modal factor, scope
 * and debug-parameter dialogs report back through closedCallBack by action id, and confirmations
 * report back through confirmCallBack.
 */
package kd.epm.emr.formplugin.rules.edit;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;
import kd.epm.emr.common.constant.Constants;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.rules.base.AbstractRulePlugin;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.emr.formplugin.rules.base.RuleLogicHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.core.RuleSegment;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleExpressionItem;
import kd.epm.epbs.business.rules.models.RuleExpressionModel;
import kd.epm.epbs.business.rules.models.RuleFactor;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.business.rules.models.RuleOptionProps;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RuleFactorFlagEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.integratedmode.PluginCallbackEvent;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public class WebRulePlugin extends AbstractRulePlugin {

    /**
     * Instance logger; the catch blocks in this class record the exception here before showing or
     * rethrowing its message.
     */
    Log log = LogFactory.getLog(WebRulePlugin.class);
    /**
     * Close-callback action id of the factor dialog; closedCallBack matches on it to turn the
     * returned rows into RuleFactor items for the control.
     */
    public static final String CALLBACK_FACTOR_SELECT = "factorcallback";
    /**
     * Close-callback action id of the scope dialog; closedCallBack matches on it to turn the
     * returned rows into RuleScopeDim items.
     */
    public static final String CALLBACK_SCOPE_SELECT = "scopecallback";
    /**
     * Page-cache key holding the JSON of the single logic chosen for debugging. customEvent sets
     * it before the parameter dialog opens, and closedCallBack removes it after execute_param, so
     * a later toolbar debug runs the whole rule.
     */
    public static final String DEBUG_SEGMENT = "debug_segment";

    /**
     * Prefix that customEvent tests with startsWith to send an EVENT_DIM_F7 request to the scope
     * dialog instead of the business-model selector.
     */
    public static String SCOPEDF7 = "ScopedF7";

    static String PageId = "web_rule_plugin";

    /**
     * Page-cache key under which closedCallBack stores the chosen debug parameters as JSON,
     * mapping each parameter key to its member id.
     */
    public static final String DEBUG_PARAMS = "debug_params";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Fills the form either from a stored rule or for a new one. With a ruleid custom parameter,
     * the rule is loaded, given the caller's category, cached as JSON under rule, and copied field
     * by field into the model. Otherwise only model, domain and category name come from the show
     * parameters. Both paths put categoryId and categoryEntity in the page cache, because getRule
     * reads them from there and not from the model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // IDUtils.isNotNull on this custom parameter is what separates the edit path from the
        // new-rule path.
        Long ruleId = (Long) getFormCustomParam("ruleid");
        if (IDUtils.isNotNull(ruleId)) {
            DynamicObject ruleDyn = BusinessDataServiceHelper.loadSingle(ruleId, "emr_rule_entity");
            RuleBean ruleBean = RuleSaveHelper.fromDynamicObject(ruleDyn);
            // The category comes from the caller and not from the stored rule; categoryId must be
            // present, because toString is called on it directly.
            ruleBean.setCategoryId(getFormCustomParam("categoryId").toString());
            ruleBean.setCategoryName((String) getFormCustomParam("categoryName"));
            String rule = JSONUtils.toString(ruleBean);
            // dataInit reads this JSON back in edit status to send the stored logics to the
            // control without another database read.
            getPageCache().put("rule", rule);

            //基础信息
            getModel().setValue("ruleid", ruleBean.getId());
            getModel().setValue("modelid", ruleBean.getModelId());
            getModel().setValue("domainid", ruleBean.getDomainId());
            getModel().setValue("rulenumber", ruleBean.getNumber());
            getModel().setValue("rulename", ruleBean.getName());
            getModel().setValue("rulecategory", ruleBean.getCategoryName());
            getModel().setValue("rulesource", ruleBean.getSourceType());
            getModel().setValue("rulestatus", ruleBean.getStatus());
            getModel().setValue("ruledesc", ruleBean.getDescription());
            if (CollectionUtils.isNotEmpty(ruleBean.getTemplates())) {
                DynamicObjectCollection templates = new DynamicObjectCollection();
                // Template ids are the first element of each stored pair; they are loaded as full
                // emr_templateentity objects so the multi-select templates field can hold them.
                DynamicObject[] assignTemplates = BusinessDataServiceHelper.load(ruleBean.getTemplates().stream().map(p -> p.p1).toArray(), EntityMetadataCache.getDataEntityType("emr_templateentity"));
                for (DynamicObject assignTemplate : assignTemplates) {
                    templates.add(assignTemplate);
                }
                // The field is only set when at least one stored template still loads, so an empty
                // result leaves templates untouched.
                if (CollectionUtils.isNotEmpty(templates))
                    getModel().setValue("templates", templates);
            }

            // These page-cache values feed getRule, which every later save, submit and dirty check
            // starts from.
            getPageCache().put("categoryId", ruleBean.getCategoryId());
            getPageCache().put("categoryEntity", ruleBean.getCategoryEntity());
            // The stored sequence is kept so that getRule can put it back on the bean; saveRule
            // and submitAllLogic still reload it from the database before updating.
            getPageCache().put("sequence", String.valueOf(ruleBean.getSequence()));
        } else {
            // New rule: model and domain ids come from the view parameters and no ruleid is set,
            // so getRule leaves the id null until the first save.
            long modelId = getLongParamFromView("model");
            long domainId = getLongParamFromView("domain");
            String categoryName = (String) getView().getFormShowParameter().getCustomParam("categoryName");
            //新增
            getModel().setValue("modelid", modelId);
            getModel().setValue("domainid", domainId);
            getModel().setValue("rulecategory", categoryName);
            long categoryId = getLongParamFromView("categoryId");
            String categoryEntity = (String) getView().getFormShowParameter().getCustomParam("categoryEntity");
            // The long id is stored as text because the page cache holds strings and getRule
            // passes it on as a string.
            getPageCache().put("categoryId", "" + categoryId);
            getPageCache().put("categoryEntity", categoryEntity);
        }
        // Model, domain, category and source are read-only on this page in both paths, so getRule
        // always sees the values set above.
        getView().setEnable(false, "modelid", "domainid", "rulecategory", "rulesource");
        super.afterCreateNewData(e);
    }


    /**
     * check if the entity is consistent with db
     */
    boolean checkIsSave(String logicStr) {
        try {
            List<RuleLogic> logics = JSONUtils.parseArray(logicStr, RuleLogic.class);

            RuleBean rule = getRule();
            // A rule without an id has never been saved, so it cannot match anything in the
            // database.
            if (rule.getId() == null) {
                throw new KDBizException(ResManager.loadKDString("存在未保存的内容，请先执行保存。", "WebRulePlugin_0", "epm-emr-formplugin"));
            }
            rule.setLogics(logics);
            // getOriginFromDB copies category values from the form and resets the expanded and
            // focused flags, so those never count as differences.
            RuleBean oldRule = getOriginFromDB(Long.parseLong(rule.getId()));
            if (!RuleLogicHelper.equals(oldRule, rule)) {
                throw new KDBizException(ResManager.loadKDString("存在未保存的内容，请先执行保存。", "WebRulePlugin_0", "epm-emr-formplugin"));
            }
        } catch (Exception e) {
            log.error(e);
            getView().showErrorNotification(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * check if the entity is consistent with db
     */
    boolean checkIsSaveWithoutAlert(String logicStr) {
        try {
            List<RuleLogic> logics = JSONUtils.parseArray(logicStr, RuleLogic.class);

            RuleBean rule = getRule();
            if (rule.getId() == null) {
                return false;
            }
            rule.setLogics(logics);
            RuleBean ruleBean = getOriginFromDB(Long.parseLong(rule.getId()));
            if (RuleLogicHelper.equals(ruleBean, rule)) {
                return true;
            }
        } catch (Exception e) {
            log.error(e);
            return false;
        }
        return false;
    }

    /**
     * Reloads from the database at once when the control's logics match the stored rule. Otherwise
     * it asks first, and the refresh_confirm answer is handled in confirmCallBack. A missing items
     * key becomes an empty string and goes through the same comparison.
     */
    void refresh(JSONObject param) {
        try {
            String ruleStr = getStringOrDefault(param, "items", "");
            if (!checkIsSaveWithoutAlert(ruleStr)) {
                getView().showConfirm(ResManager.loadKDString("存在未保存的内容，是否刷新？", "WebRulePlugin_41", "epm-emr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refresh_confirm", this));
            } else
                refresh();
        } catch (Exception e) {
            log.error(e);
            getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * Follows the same pattern as refresh: it closes at once when nothing is unsaved, otherwise
     * confirmCallBack closes the view on a Yes answer to exit_confirm.
     */
    void exit(JSONObject param) {
        try {
            String ruleStr = getStringOrDefault(param, "items", "");
            if (!checkIsSaveWithoutAlert(ruleStr)) {
                getView().showConfirm(ResManager.loadKDString("存在未保存的内容，是否退出？", "WebRulePlugin_2", "epm-emr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exit_confirm", this));
            } else
                getView().close();
        } catch (Exception e) {
            log.error(e);
            getView().showErrorNotification(e.getMessage());
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (Strings.isNullOrEmpty(actionId)) {
            return;
        }
        Object returnData = e.getReturnData();
        if (CALLBACK_FACTOR_SELECT.equals(actionId)) {
            if (returnData instanceof JSONObject) {
                // The factor dialog returns a JSON object with the selected rows under collection,
                // the chosen model under logicModel and the original key under primaryKey.
                DynamicObjectCollection collection = (DynamicObjectCollection) ((JSONObject) returnData).get("collection");
                // An empty selection, or rows that yield no factors, sends nothing, so the control
                // keeps its current expression.
                if (collection == null || collection.isEmpty()) {
                    return;
                }
                List<RuleFactor> factors = EmrRuleHelper.createFactorFromDoc(collection);
                if (factors.isEmpty()) {
                    return;
                }
                RuleOptionProps modelStr = (RuleOptionProps) ((JSONObject) returnData).get("logicModel");
                RuleExpressionModel model = new RuleExpressionModel();
                // Without a logicModel the factors are sent with an empty RuleExpressionModel.
                if (modelStr != null) {
                    model.setId(modelStr.getValue());
                    model.setName(modelStr.getLabel());
                    model.setNumber(modelStr.getNumber());
                    // If the dialog gave no model number, it is looked up by id among the cached
                    // business models of the current model. A failure only shows a notification,
                    // and the factors are still sent without the number.
                    if (Strings.isNullOrEmpty(model.getNumber())) {
                        try {
                            BizModelBean bizModelById = EmrModelCacheHelper.get(getModelId()).getBizModelById(Long.parseLong(model.getId()));
                            if (bizModelById != null) {
                                model.setNumber(bizModelById.getNumber());
                            }
                        } catch (Exception ex) {
                            getView().showErrorNotification(ex.getMessage());
                        }

                    }
                }
                JSONObject obj = new JSONObject();
                obj.put("model", model);
                obj.put("factors", factors);
                String pk = (String) ((JSONObject) returnData).get("primaryKey");
                // The response type tells the control these are factor-selector results, and pk
                // routes them to the expression that asked.
                PluginCallbackEvent<Object> result = new PluginCallbackEvent(Constants.ResponseType.DATA_FACTOR_SELECTOR.name(), obj, pk);
                SendToVue(result);
            }
        } else if (CALLBACK_SCOPE_SELECT.equals(actionId)) {
            if (returnData instanceof JSONObject) {
                DynamicObjectCollection collection = (DynamicObjectCollection) ((JSONObject) returnData).get("collection");
                // Scope rows become RuleScopeDim items; an empty list sends nothing back.
                List<RuleScopeDim> scopes = EmrRuleHelper.createFromDoc(collection);
                if (scopes.isEmpty()) {
                    return;
                }
                String pk = (String) ((JSONObject) returnData).get("primaryKey");
                PluginCallbackEvent<Object> result = new PluginCallbackEvent(Constants.ResponseType.DATA_DIM_F7_RESULT.name(), scopes, pk);
                SendToVue(result);
            }
        } else if ("execute_param".equals(actionId)) {
            BizRuleExecParam ruleParam = new BizRuleExecParam();
            if (returnData != null) {
                Map<String, Pair<Long, String>> paramItems = (Map<String, Pair<Long, String>>) returnData;
                // 保存执行参数
                Map<String, Long> debugParamMap = new HashMap<>();
                if (!paramItems.isEmpty()) {
                    for (Map.Entry<String, Pair<Long, String>> kv : paramItems.entrySet()) {
                        // For example, an entry k -> (100, s) adds k, 100 and s to ruleParam and
                        // puts k=100 into debugParamMap.
                        ruleParam.addCommonParamPair(kv.getKey(), kv.getValue().p1, kv.getValue().p2);
                        debugParamMap.put(kv.getKey(), kv.getValue().p1);
                    }
                }
                // 调试
                getPageCache().put(DEBUG_PARAMS, SerializationUtils.toJsonString(debugParamMap));
                // A cached segment means the debug was started for one logic from the control;
                // otherwise the whole rule stored under ruleid is debugged.
                String segment = getPageCache().get(DEBUG_SEGMENT);
                if (StringUtils.isNotBlank(segment)) {
                    doDebug(getRuleBySegment(segment, getModelId(), (String) getModelValue("ruleid")), ruleParam);
                } else
                    // 规则调试
                    doDebug(RuleHelper.createRules(getModelId(), LongUtil.toLong(getModelValue("ruleid")), true), ruleParam);
            }
            // The key is removed in every execute_param outcome, so a stale segment cannot
            // redirect the next toolbar debug.
            getPageCache().remove(DEBUG_SEGMENT);
        }
    }

    /**
     * Checks the parameters against the current model and domain, then runs the rules with the
     * RULE_DEBUG log type. An empty result map counts as success. Otherwise all values of the map
     * are shown together in one error notification, as the text form of the value collection.
     */
    private void doDebug(Rules bizRule, BizRuleExecParam ruleParam) {
        RuleHelper.checkRuleParam(getModelId(), getDomainId(), ruleParam);
        Map<String, Object> params = new HashMap<>();
        params.put("ruleLogType", RuleLogTypeEnum.RULE_DEBUG);
        // With a null ruleParam, as in the no-dimension paths, no common parameters are passed to
        // the executor.
        if (ruleParam != null) {
            params.put("bizRuleExecCommonParam", ruleParam.getCommonParam());
        }
        Map<Long, String> debugResult = RuleExecuteServiceHelper.executeBizRules(bizRule, params);
        if (MapUtils.isEmpty(debugResult)) {
            getView().showSuccessNotification(ResManager.loadKDString("调试成功。", "WebRulePlugin_11", "epm-emr-formplugin"));
        } else {
            getView().showErrorNotification(debugResult.values().toString());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        MessageBoxResult msResult = evt.getResult();
        if ("refresh_confirm".equals(key)) {
            if (MessageBoxResult.Yes == msResult) {
                refresh();
            }
        } else if ("exit_confirm".equals(key)) {
            if (MessageBoxResult.Yes == msResult) {
                getView().close();
            }
        } else if ("commitCallBack".equals(key)) {
            if (MessageBoxResult.Yes == msResult) {
                SendToVue(new PluginCallbackEvent(Constants.ResponseType.DATA_SUBMIT_ALL.name(), new JSONObject()));
            }
        }
    }

    /**
     * Does nothing for a rule that was never saved. Otherwise it overwrites the editable header
     * fields from the database and resends the stored logics, which drops any unsaved edits in the
     * control. Category fields are left as they are.
     */
    private void refresh() {
        String id = getRule().getId();
        if (Strings.isNullOrEmpty(id))
            return;
        RuleBean ruleBean = getOriginFromDB(Long.parseLong(id));
        getModel().setValue("rulenumber", ruleBean.getNumber());
        getModel().setValue("rulename", ruleBean.getName());
        getModel().setValue("rulestatus", ruleBean.getStatus());
        getModel().setValue("ruledesc", ruleBean.getDescription());
        refreshCustomCtrl(ruleBean.getLogics());
        getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "WebRulePlugin_3", "epm-emr-formplugin"));
    }

    @Override
    protected void dataInit() {
        /**
         * 1.只有修改的时候重新刷新界面
         * 2.查询界面不刷新
         */
        if (getView().getFormShowParameter().getStatus() == OperationStatus.EDIT) {
            String ruleJson = getPageCache().get("rule");
            RuleBean ruleBean = (RuleBean) JSONUtils.parse(ruleJson, RuleBean.class);
            refreshCustomCtrl(ruleBean.getLogics());
        } else {
            super.dataInit();
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        JSONObject param = JSONObject.parseObject(eventArgs);
        // The primaryKey is cached even when the event name turns out to be empty.
        getPageCache().put("primaryKey", param.getString("primaryKey"));

        if (Strings.isNullOrEmpty(eventName)) {
            return;
        }
        // Without this permission the method returns with no operation log entry.
        if (!ModelPermHelper.checkPermission(getModelId(), getBizAppId(), "emr_rule_edit", "47150e89000000ac")) return;
        if (eventName.equals(Constants.RequestType.EVENT_LOGIC_DISABLED.name())) {
            if (!checkPermModify()) return;
            // disableLogic parses the raw argument string again instead of reusing param.
            disableLogic(eventArgs);
        } else if (eventName.equals(Constants.RequestType.EVENT_SAVE.name())) {
            saveRule(param);
        } else if (eventName.equals(Constants.RequestType.EVENT_LOGIC_DELETE.name())) {
            if (!checkPermModify()) return;
            deleteLogic(param);
        } else if (eventName.equals(Constants.RequestType.EVENT_NEW_RULE.name())) {
            addSingleRuleLogic();
        } else if (eventName.equals(Constants.RequestType.EVENT_DIM_F7.name())) {
            String pk = getStringOrDefault(param, "primaryKey", "");
            if (!Strings.isNullOrEmpty(pk)) {
                // PRIMARY_KEY is a separate cache entry from primaryKey and is only set for
                // dimension requests with a non-empty key.
                getPageCache().put("PRIMARY_KEY", pk);
                // BizModelF7 keys open the business-model selector through the inherited
                // bizModelF7, and ScopedF7 keys open the scope dialog; any other key is only
                // cached.
                if (pk.startsWith("BizModelF7")) {
                    bizModelF7();
                } else if (pk.startsWith(SCOPEDF7)) {
                    String itemString = param.getString("ruleLogic");
                    RuleLogic logic = (RuleLogic) JSONUtils.parse(itemString, RuleLogic.class);
                    // A belonging business model is required, because its id scopes the dialog
                    // through initFormShowParameter.
                    if (logic == null || logic.getLogicBelong() == null || Strings.isNullOrEmpty(logic.getLogicBelong().getValue())) {
                        getView().showErrorNotification(ResManager.loadKDString("归属模型不能为空。", "WebRulePlugin_4", "epm-emr-formplugin"));
                        return;
                    }
                    Long belongId = Long.parseLong(logic.getLogicBelong().getValue());

                    FormShowParameter formShowParameter = initFormShowParameter(belongId);
                    formShowParameter.setCustomParam("primaryKey", pk);
                    // The dialog receives the ids of target factors already chosen in this logic,
                    // the domain, and the current scope as JSON.
                    formShowParameter.setCustomParam("expressIds", getSelectedExpressId(logic));
                    formShowParameter.setCustomParam("domainId", getDomainId());
                    formShowParameter.setCustomParam("scopes", JSONUtils.toString(logic.getScope()));

                    formShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_SCOPE_SELECT));
                    formShowParameter.setCaption(ResManager.loadKDString("范围选择", "FactorSelectorPlugin_0", "epm-emr-formplugin"));
                    getView().showForm(formShowParameter);
                }
            }
        } else if (eventName.equals(Constants.RequestType.EVENT_FACTOR_SELECTOR.name())) {
            // Decides which factor dialog variant to open and whether the request is allowed at
            // all. The primaryKey prefix from the control marks the factor kind, and when an
            // expression item is sent, its own model replaces the logic's belonging model.
            String itemString = param.getString("ruleLogic");
            RuleFactorFlagEnum factorFrom = RuleFactorFlagEnum.getEnumFromValue(param.getString("factorFrom"));
            String primaryKey = param.getString("primaryKey");
            RuleLogic logic = (RuleLogic) JSONUtils.parse(itemString, RuleLogic.class);
            if (logic == null || logic.getLogicBelong() == null || Strings.isNullOrEmpty(logic.getLogicBelong().getValue())) {
                getView().showErrorNotification(ResManager.loadKDString("归属模型不能为空。", "WebRulePlugin_4", "epm-emr-formplugin"));
                return;
            }
            RuleOptionProps logicModel = logic.getLogicBelong();
            Long belongId = Long.parseLong(logicModel.getValue());

            String expression = param.getString("expression");
            RuleExpressionItem item = (RuleExpressionItem) JSONUtils.parse(expression, RuleExpressionItem.class);
            if (item != null) {
                // An expression whose model has no id stops the request without any message.
                if (item.getModel().getId() == null) {
                    return;
                }
                belongId = LongUtil.toLong(item.getModel().getId());
                RuleExpressionModel m = item.getModel();
                logicModel = new RuleOptionProps(m.getId(), m.getName(), m.getNumber());
                DynamicObject bizModel = QueryServiceHelper.queryOne("emr_bizmodel", "type", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(logicModel.getValue()))});
                if (bizModel != null && !Strings.isNullOrEmpty(bizModel.getString("type"))) {
                    String type = bizModel.getString("type");
                    // The stored business-model type picks the prefix that is prepended to the
                    // original key: type 1 gives MuiltiDim, and any other non-empty type gives
                    // Expansion. For example, type 1 with key X gives MuiltiDimX.
                    primaryKey = (("1".equals(type)) ? "MuiltiDim" : "Expansion") + primaryKey;
                }
            }
            // Indicator-prefixed keys open no dialog from this handler.
            if (primaryKey.startsWith("Indicator")) return;

            EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
            BizModelBean bizModel = emrModelCache.getBizModelById(belongId);

            // For an extended multi-dimensional model, a MuiltiDim key is rewritten to Expansion
            // and allowed to continue. A key that already arrives as Expansion is refused when the
            // flag is Target or From.
            if (bizModel.isExtMultiModel()) {
                if (primaryKey.startsWith("MuiltiDim")) {
                    primaryKey = primaryKey.replace("MuiltiDim", "Expansion");
                } else if (primaryKey.startsWith("Expansion") && factorFrom == RuleFactorFlagEnum.Target) {
                    getView().showTipNotification(ResManager.loadKDString("当前逻辑所属模型是多维模型，不能将拓展字段设置为目标。", "WebRulePlugin_38", "epm-emr-formplugin"));
                    return;
                } else if (primaryKey.startsWith("Expansion") && factorFrom == RuleFactorFlagEnum.From) {
                    getView().showTipNotification(ResManager.loadKDString("目前配置类规则暂不支持多维模型与关系模型直接的数据互算。", "WebRulePlugin_40", "epm-emr-formplugin"));
                    return;
                }
            }
            // A pure multi-dimensional model refuses expansion fields as target.
            if (bizModel.isMultiAndNotExtModel() && primaryKey.startsWith("Expansion") &&
                    factorFrom == RuleFactorFlagEnum.Target) {
                getView().showTipNotification(ResManager.loadKDString("当前逻辑所属模型是多维模型，不能将拓展字段设置为目标。", "WebRulePlugin_38", "epm-emr-formplugin"));
                return;
            }
            // A relation or extended multi-dimensional model refuses dimension keys as target. A
            // key rewritten above no longer starts with MuiltiDim, so it passes.
            if (bizModel.isRelationModelOrExtMultiModel() && primaryKey.startsWith("MuiltiDim") &&
                    factorFrom == RuleFactorFlagEnum.Target) {
                getView().showTipNotification(ResManager.loadKDString("当前逻辑所属模型是关系模型，不能将多维维度设置为目标。", "WebRulePlugin_39", "epm-emr-formplugin"));
                return;
            }
            // A pure multi-dimensional model with an expansion key as source is refused with the
            // cross-model tip.
            if (bizModel.isMultiAndNotExtModel() && primaryKey.startsWith("Expansion") && factorFrom == RuleFactorFlagEnum.From) {
                getView().showTipNotification(ResManager.loadKDString("目前配置类规则暂不支持多维模型与关系模型直接的数据互算。", "WebRulePlugin_40", "epm-emr-formplugin"));
                return;
            }
            // A relation or extended model with a dimension key as source is refused as well, so
            // such keys only continue when the flag is neither From nor Target.
            if (bizModel.isRelationModelOrExtMultiModel() && primaryKey.startsWith("MuiltiDim") && factorFrom == RuleFactorFlagEnum.From) {
                getView().showTipNotification(ResManager.loadKDString("目前配置类规则暂不支持多维模型与关系模型直接的数据互算。", "WebRulePlugin_40", "epm-emr-formplugin"));
                return;
            }

            FormShowParameter formShowParameter = initFormShowParameter(belongId);

            formShowParameter.setCustomParam("logicModel", logicModel);
            formShowParameter.setCustomParam("expression", expression);
            formShowParameter.setCustomParam("from", factorFrom);
            formShowParameter.setCustomParam("primaryKey", primaryKey);
            formShowParameter.setCustomParam("domainId", getDomainId());
            formShowParameter.setCustomParam("scopeIds", getSelectedScopeDimId(logic));
            // The caption reads as kind-direction. MuiltiDim keys show the multi-dimensional
            // label, Expansion keys show the multi-dimensional or relation label according to the
            // model, and all other keys show the indicator label. Then comes source for From, and
            // target for anything else, including a null flag, since Objects.equals accepts null.
            String name = ((
                primaryKey.startsWith("MuiltiDim") ? ResManager.loadKDString("多维", "WebRulePlugin_5", "epm-emr-formplugin") :
                    primaryKey.startsWith("Expansion") ?
                        (bizModel.isMultiModel() ? ResManager.loadKDString("多维", "WebRulePlugin_5", "epm-emr-formplugin") : ResManager.loadKDString("关系", "WebRulePlugin_6", "epm-emr-formplugin"))
                        : ResManager.loadKDString("指标", "WebRulePlugin_7", "epm-emr-formplugin")
            )) + "-" + (
                Objects.equals(factorFrom, RuleFactorFlagEnum.From) ? ResManager.loadKDString("来源", "WebRulePlugin_8", "epm-emr-formplugin") : ResManager.loadKDString("目标", "WebRulePlugin_9", "epm-emr-formplugin"));
            formShowParameter.setCaption(name);

            // The result returns through closedCallBack under CALLBACK_FACTOR_SELECT, which
            // forwards it to the control.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_FACTOR_SELECT));
            getView().showForm(formShowParameter);

        } else if (eventName.equals(Constants.RequestType.EVENT_SUBMIT_ALL.name())) {
            submitAllLogic(param);
        } else if (eventName.equals(Constants.RequestType.EVENT_SWITCH_ENABLE.name())) {
            switchEnableStatus(param);
        } else if (eventName.equals(Constants.RequestType.EVENT_REFRESH.name())) {
            refresh(param);
        } else if (eventName.equals(Constants.RequestType.EVENT_EXIT.name())) {
            exit(param);
        } else if (eventName.equals(Constants.RequestType.EVENT_CHANGE_SEQ_CHECK.name())) {
            // Reordering only goes ahead for a saved rule that matches the database. checkIsSave
            // shows its own error, and on success DATA_CHANGE_SEQ is sent with no payload.
            String ruleStr = getStringOrDefault(param, "items", "");
            if (!checkIsSave(ruleStr)) {
                return;
            } else {
                SendToVue(new PluginCallbackEvent(Constants.ResponseType.DATA_CHANGE_SEQ.name(), null));
            }

        } else if (eventName.equals(Constants.RequestType.EVENT_LOGIC_DEBUG.name())) {
            // Debugging one segment needs its own permission on top of the edit permission checked
            // above.
            if (!checkPermDebug()) {
                getView().showErrorNotification(ResManager.loadKDString("无“业务规则”的“调试”权限，请联系管理员。", "WebRulePlugin_34", "epm-emr-formplugin"));
                return;
            }

            String id = (String) getModelValue("ruleid");
            if (StringUtils.isEmpty(id)) {
                getView().showErrorNotification(ResManager.loadKDString("请执行保存。", "WebRulePlugin_10", "epm-emr-formplugin"));
                return;
            }
            // modelid_id and domainid_id read the id values of the model and domain fields as
            // Long.
            Long modelId = (Long) getModelValue("modelid_id");
            Long domainId = (Long) getModelValue("domainid_id");

            String ruleLogic = param.getString("ruleLogic");
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
            // A domain without dimensions needs no parameters, so the segment is debugged at once.
            // Otherwise the segment is cached, the parameter dialog opens, and the run continues
            // in closedCallBack.
            Set<Long> dimensions = emrModelCache.getBizModelDomainById(domainId).getDimensions();
            if (CollectionUtils.isEmpty(dimensions)) {
                doDebug(getRuleBySegment(ruleLogic, modelId, id), null);
                return;
            }
            getPageCache().put(DEBUG_SEGMENT, param.getString("ruleLogic"));
            showParamForm(modelId, domainId, emrModelCache, dimensions);
        }
        writeLog(new OperationTypeInfo("customEvent", new MultiLangEnumBridge("规则逻辑", "WebRulePlugin_35", "epm-emr-formplugin")), null);
    }

    /**
     * Builds a Rules object for the stored rule, clears its segments and registers only the given
     * logic. Its script is the scope converted to script text, a line separator, then the
     * converted expressions, passed together with the belonging model id and sequence. A null
     * parse result gives the cleared Rules with nothing registered.
     */
    private static Rules getRuleBySegment(String ruleLogicStr, Long modelId, String rid) {
        RuleLogic ruleLogic = (RuleLogic) JSONUtils.parse(ruleLogicStr, RuleLogic.class);
        Rules rule = RuleHelper.createRules(modelId, LongUtil.toLong(rid), true);
        rule.clear();
        if (ruleLogic == null)
            return rule;
        rule.register(new RuleSegment(ruleLogic.getLogicName(), RuleUtil.convertScope2Js(ruleLogic.getScope()) + System.lineSeparator() + RuleUtil.convertExpression2Js(ruleLogic.getExpressions()),
            LongUtil.toLong(ruleLogic.getLogicBelong().getValue()), NumberUtil.toInt(ruleLogic.getSequence())));
        return rule;
    }

    /**
     * Collects the scope dimension ids of a logic as longs. A null logic or an empty scope gives
     * an empty set, and duplicate ids collapse into one.
     */
    HashSet<Long> getSelectedScopeDimId(RuleLogic logic) {
        if (logic == null || logic.getScope() == null || logic.getScope().isEmpty()) {
            return new HashSet<>();
        }
        HashSet<Long> ids = new HashSet<>();
        for (RuleScopeDim scope : logic.getScope()) {
            ids.add(Long.parseLong(scope.getId()));
        }
        return ids;
    }

    /**
     * Collects factor ids from every expression not flagged From, so target expressions and
     * expressions with any other flag are included. A missing factor id is recorded as 0.
     */
    HashSet<Long> getSelectedExpressId(RuleLogic logic) {
        if (logic == null || logic.getExpressions() == null || logic.getExpressions().isEmpty()) {
            return new HashSet<>();
        }
        HashSet<Long> ids = new HashSet<>();
        for (RuleExpressionItem item : logic.getExpressions()) {
            if (item.getFactorFlag() == RuleFactorFlagEnum.From) {
                continue;
            }
            if (item.getRuleFactors() == null || item.getRuleFactors().isEmpty()) {
                continue;
            }
            for (RuleFactor factor : item.getRuleFactors()) {
                ids.add(Long.parseLong(factor.getId() == null ? "0" : factor.getId()));
            }
        }
        return ids;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IOperationTypeInfo typeInfo = null;
        switch (itemKey) {
            case "bar_addsegment":
                typeInfo = OperationTypeEnum.ADD;
                addSingleRuleLogic();
                break;
            case "bar_submit":
                // Submission waits for confirmation, and the answer arrives in confirmCallBack
                // under commitCallBack.
                getView().showConfirm(ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？", "ScriptRulePlugin_5",
                        "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("commitCallBack", this));
                break;
            case "bar_enabled":
                typeInfo = OperationTypeEnum.ENABLE;
                // The status code travels as the message's primaryKey; switchEnableStatus later
                // reads it back from primaryKey and writes it to rulestatus.
                sendRuleStatus("1");
                break;
            case "bar_disabled":
                typeInfo = OperationTypeEnum.DISABLE;
                sendRuleStatus("0");
                break;
            case "bar_copylogic":
                typeInfo = OperationTypeEnum.COPY;
                copyLogic();
                break;
            case "bar_setorder":
                typeInfo = new OperationTypeInfo("order", new MultiLangEnumBridge("排序", "WebRulePlugin_36", "epm-emr-formplugin"));
                SendToVue(new PluginCallbackEvent(Constants.ResponseType.DATA_CHANGE_SEQ_CHECK.name(), null));
                break;
            case "bar_debug": {
                // Whole-rule debug uses the same dimension test as the segment debug in
                // customEvent. Nothing is cached under DEBUG_SEGMENT here, so closedCallBack
                // debugs the whole rule.
                String id = (String) getModelValue("ruleid");
                if (StringUtils.isEmpty(id)) {
                    getView().showErrorNotification(ResManager.loadKDString("请执行保存。", "WebRulePlugin_10", "epm-emr-formplugin"));
                    return;
                }
                Long modelId = (Long) getModelValue("modelid_id");
                Long domainId = (Long) getModelValue("domainid_id");
                EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
                Set<Long> dimensions = emrModelCache.getBizModelDomainById(domainId).getDimensions();
                if (CollectionUtils.isEmpty(dimensions)) {
                    doDebug(RuleHelper.createRules(getModelId(), LongUtil.toLong(getModelValue("ruleid")), true), null);
                    return;
                }
                showParamForm(modelId, domainId, emrModelCache, dimensions);
                break;
            }
            case "bar_executelog": {
                // The log page id is this page id plus the rule id, so each rule has one log tab.
                // If that tab is already open in the main view, it is activated and its list
                // refreshed instead of a second one being opened.
                String ruleId = (String) getModelValue("ruleid");
                IFormView view = getView();
                IFormView mainPageView = view.getMainView();
                ListShowParameter formShowParameter = new ListShowParameter();

                if (StringUtils.isNotEmpty(ruleId)) {
                    String pageId = getView().getPageId() + ruleId;
                    if (mainPageView != null && mainPageView.getView(pageId) != null) {
                        IFormView childView = mainPageView.getView(pageId);
                        childView.activate();
                        BillList billList = (BillList) childView.getControl("billlistap");
                        billList.refresh();
                        view.sendFormAction(childView);
                        return;
                    }
                    formShowParameter.setPageId(pageId);
                }

                // The log list opens in a new main tab, filtered by model, domain, the RULE_DEBUG
                // log type and this rule id, passed as triggerIds JSON.
                formShowParameter.setBillFormId("emr_rule_log");
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, getView(), getBizAppId());
                formShowParameter.setCustomParam("model", getModelValue("modelid_id"));
                formShowParameter.setCustomParam("domain", getModelValue("domainid_id"));
                formShowParameter.setCustomParam("type", RuleLogTypeEnum.RULE_DEBUG.getValue());
                formShowParameter.setCustomParam("triggerIds", SerializationUtils.toJsonString(Sets.newHashSet(LongUtil.toLong(ruleId))));
                getView().showForm(formShowParameter);
                break;
            }
            case "bar_refresh":
                // Sends DATA_REFRESH; the refresh itself runs when the control raises
                // EVENT_REFRESH with its items.
                SendToVue(new PluginCallbackEvent(Constants.ResponseType.DATA_REFRESH.name(), new JSONObject()));
                break;
            case "bar_close":
                // Sends DATA_EXIT; exit handles the EVENT_EXIT request and asks first if anything
                // is unsaved.
                SendToVue(new PluginCallbackEvent(Constants.ResponseType.DATA_EXIT.name(), null));
                break;

            case "bar_save":
                typeInfo = OperationTypeEnum.SAVE;
                // Sends DATA_SAVE through requestSave; saveRule runs when the EVENT_SAVE request
                // arrives with the items.
                requestSave();
                break;
        }
        // 操作日志
        if (typeInfo != null) {
            writeLog(typeInfo, null);
        }


    }

    /**
     * Opens the modal parameter dialog with one entry per domain dimension. For example,
     * dimensions {11, 12} become paramList [{dimension:11},{dimension:12}]. The chosen values
     * return under execute_param.
     */
    private void showParamForm(Long modelId, Long domainId, EmrModelCache emrModelCache, Set<Long> dimensions) {
        List<Map<String, Object>> paramList = dimensions.stream()
            .map(e -> {
                Map<String, Object> item = new HashMap<>(3);
                item.put("dimension", e);
                return item;
            }).collect(Collectors.toList());
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId("emr_rule_task_param");
        fp.setCustomParam("model", modelId);
        fp.setCustomParam("domain", domainId);
        fp.setCustomParam("paramList", SerializationUtils.toJsonString(paramList));
        // ruleid is a string field; it is turned into a long and back into text for the id
        // parameter.
        fp.setCustomParam("id", LongUtil.toLong(getModelValue("ruleid")) + "");
        fp.getOpenStyle().setShowType(ShowType.Modal);
        fp.setCloseCallBack(new CloseCallBack(this, "execute_param"));
        getView().showForm(fp);
    }

    /**
     * Prepares a new logic for the control: a fresh long id, the rule number and, when queryOne
     * finds an enabled business model for this domain and model, that model as the default
     * belonging.
     */
    void addSingleRuleLogic() {

        JSONObject data = new JSONObject();

        Long domainId = getDomainId();
        Long modelId = getModelId();
        QFilter filter = new QFilter("businessdomainid", "=", domainId)
            .and("model", "=", modelId)
            .and("enable", "=", "1");
        DynamicObject model = QueryServiceHelper.queryOne("emr_bizmodel", "id,name,number",
            new QFilter[]{filter});
        if (model != null) {
            RuleOptionProps props = new RuleOptionProps(model.getString("id"), model.getString("name"), model.getString("number"));
            data.put("belong", props);
        }
        // The id is generated on the server, so the new logic can be matched later by deleteLogic
        // and disableLogic.
        String id = String.valueOf(ID.genLongId());
        String ruleNumber = (String) getModel().getValue("rulenumber");
        data.put("id", id);
        data.put("ruleNumber", ruleNumber);

        PluginCallbackEvent<Object> result = new PluginCallbackEvent(Constants.ResponseType.DATA_NEW_RULE.toString(), data);
        SendToVue(result);
    }

    /**
     * Deletes a logic from the database only when the rule is saved and RuleSaveHelper reports the
     * logic exists; otherwise the control just drops it. The request object is reused as the
     * reply, with ruleLogic replaced by the logic id. Failures show a notification.
     */
    void deleteLogic(JSONObject obj) {
        try {
            String item = getStringOrDefault(obj, "ruleLogic", "");
            if (Strings.isNullOrEmpty(item))
                return;

            RuleLogic logic = (RuleLogic) JSONUtils.parse(item, RuleLogic.class);
            if (logic == null)
                return;

            RuleBean rule = getRule();

            if (rule.getId() != null) {
                logic.setRuleId(rule.getId());
                if (RuleSaveHelper.existRule(logic))
                    RuleSaveHelper.deleteOneRuleLogic(logic);
            }

            obj.remove("ruleLogic");
            obj.put("id", logic.getId());

            PluginCallbackEvent<Object> result = new PluginCallbackEvent<Object>(Constants.ResponseType.DATA_LOGIC_DELETE.name(), obj);
            SendToVue(result);
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "WebRulePlugin_12", "epm-emr-formplugin"));
            writeLog(OperationTypeEnum.DELETE, new MultiLangEnumBridge("删除规则逻辑%s", "WebRulePlugin_30",
                "epm-emr-formplugin", new Object[]{logic.getLogicCode()}));
        } catch (Exception e) {
            log.error(e);
            getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * After a first save the helper has set the bean's id. Writing it to ruleid makes later saves
     * updates, and the sequence is cached for getRule.
     */
    private void afterSave(RuleBean rule) {
        setRuleId(Long.parseLong(rule.getId()));
        getPageCache().put("sequence", String.valueOf(rule.getSequence()));
    }

    /**
     * Saves the header from the form together with the logics sent under items. An unsaved rule is
     * inserted. A saved one is updated after its sequence is reloaded from the database, so the
     * page value is not used. Validation failures show their own message and stop; other failures
     * are logged and rethrown as KDBizException. A primaryKey of exit closes the page after
     * saving.
     */
    void saveRule(JSONObject param) {
        try {
            String ruleStr = getStringOrDefault(param, "items", "");
            // Missing or empty items means nothing is saved and no message is shown.
            if (Strings.isNullOrEmpty(ruleStr))
                return;
            List<RuleLogic> logics = JSONUtils.parseArray(ruleStr, RuleLogic.class);
            RuleBean rule = getRule();
            rule.setLogics(logics);
            if (!checkRuleInput(rule))
                return;

            if (rule.getId() == null) {
                RuleSaveHelper.saveOneRule(rule);
                afterSave(rule);
            } else {
                DynamicObject r = BusinessDataServiceHelper.loadSingle(rule.getId(), "emr_rule_entity");
                rule.setSequence(r.getInt("sequence"));
                RuleSaveHelper.updateOneRule(rule);
            }
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "WebRulePlugin_13", "epm-emr-formplugin"));
            // The saved logics are sent back so the control redraws from what was stored.
            refreshCustomCtrl(logics);
            String primaryKey = getStringOrDefault(param, "primaryKey", "");
            if (!Strings.isNullOrEmpty(primaryKey) && "exit".equals(primaryKey))
                getView().close();
            writeLog(OperationTypeEnum.SAVE, new MultiLangEnumBridge("保存规则", "WebRulePlugin_33", "epm-emr-formplugin"));
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Marks every logic as submitted and updates the rule. It needs at least one logic and a saved
     * rule that still exists in the database. Errors are shown as notifications and not rethrown,
     * unlike in saveRule.
     */
    void submitAllLogic(JSONObject param) {
        try {
            String ruleStr = getStringOrDefault(param, "items", "");
            if (Strings.isNullOrEmpty(ruleStr))
                return;
            List<RuleLogic> logics = JSONUtils.parseArray(ruleStr, RuleLogic.class);
            if (logics == null || logics.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("逻辑片段为空。", "WebRulePlugin_14", "epm-emr-formplugin"));
            }

            RuleBean rule = getRule();
            // A rule id with no stored row is treated like an unsaved rule.
            DynamicObject obj = rule.getId() == null ? null : BusinessDataServiceHelper.loadSingle(rule.getId(), "emr_rule_entity");
            if (obj == null) {
                throw new KDBizException(ResManager.loadKDString("请先保存规则。", "WebRulePlugin_15", "epm-emr-formplugin"));
            }
            // Each logic gets the rule id and the submitted status before validation, so the
            // update writes both.
            for (RuleLogic logic : logics) {
                logic.setRuleId(rule.getId());
                logic.setDisplayStatus(RuleStatusEnum.RuleLogicStatusEnum.Submited);
            }
            rule.setLogics(logics);
            if (!checkRuleInput(rule))
                return;
            // The sequence is reloaded from the database, as in saveRule, so the page value is not
            // trusted for updates.
            DynamicObject r = BusinessDataServiceHelper.loadSingle(rule.getId(), "emr_rule_entity");
            rule.setSequence(r.getInt("sequence"));
            RuleSaveHelper.updateOneRule(rule);
            refreshCustomCtrl(logics);
            writeLog(OperationTypeEnum.SUBMIT, null);
            getView().showSuccessNotification(ResManager.loadKDString("全部提交成功。", "WebRulePlugin_16", "epm-emr-formplugin"));
        } catch (Exception e) {
            log.error(e);
            getView().showErrorNotification(e.getMessage());
        }
    }


    void requestSave() {
        JSONObject data = new JSONObject();
        PluginCallbackEvent<Object> result = new PluginCallbackEvent(Constants.ResponseType.DATA_SAVE.toString(), data);
        SendToVue(result);
    }

    /**
     * Saves a single logic's enable flag. If the rule id has no stored row, the whole rule is
     * saved with only this logic; otherwise just this logic is written. The success message
     * follows the logic's isEnable value as sent by the control.
     */
    void disableLogic(String json) {
        JSONObject param = JSONObject.parseObject(json);
        String str = getStringOrDefault(param, "ruleLogic", "");
        if (Strings.isNullOrEmpty(str))
            return;

        RuleLogic logic = (RuleLogic) JSONUtils.parse(str, RuleLogic.class);
        if (logic == null)
            return;

        RuleBean rule = getRule();

        // An unsaved rule cannot hold logic state, so the request is refused with a message.
        if (rule.getId() == null) {
            getView().showErrorNotification(ResManager.loadKDString("规则未保存，请先保存。", "WebRulePlugin_18", "epm-emr-formplugin"));
            return;
        }

        DynamicObject obj = BusinessDataServiceHelper.loadSingle(rule.getId(), "emr_rule_entity");
        logic.setRuleId(rule.getId());
        if (obj == null) {
            List<RuleLogic> array = new ArrayList<>();
            array.add(logic);
            rule.setLogics(array);
            if (!checkRuleInput(rule)) {
                return;
            }
            RuleSaveHelper.saveOneRule(rule);
            afterSave(rule);
        } else {
            if (!checkLogicInput(logic))
                return;
            //save enable/disable status to db
            RuleSaveHelper.saveOneRuleLogic(logic);
        }
        getView().showSuccessNotification(logic.getIsEnable() ?
            ResManager.loadKDString("启用成功。", "WebRulePlugin_19", "epm-emr-formplugin") :
            ResManager.loadKDString("禁用成功。", "WebRulePlugin_20", "epm-emr-formplugin"));

        JSONObject data = new JSONObject();
        data.put("id", logic.getId());
        PluginCallbackEvent<Object> result = new PluginCallbackEvent<Object>(Constants.ResponseType.DATA_LOGIC_DISABLED.name(), data);
        SendToVue(result);
    }

    /**
     * A null object or an absent key gives the default; a present key with a null value gives null
     * from getString.
     */
    String getStringOrDefault(JSONObject obj, String key, String defaultValue) {
        if (obj == null)
            return defaultValue;
        if (obj.containsKey(key))
            return obj.getString(key);
        return defaultValue;
    }

    /**
     * Builds a new RuleBean on each call from the form fields and the page cache. It has no logics
     * until the caller sets them. The id stays null for an unsaved rule, which callers use as the
     * saved test, and the rule type is always the configuration-calculation type.
     */
    private RuleBean getRule() {
        RuleBean rule = new RuleBean();
        String id = (String) getModelValue("ruleid");
        if (!Strings.isNullOrEmpty(id)) {
            rule.setId(id);
        }
        rule.setModelId(Long.toString(getModelId()));
        rule.setDomainId(Long.toString(getDomainId()));
        rule.setName((String) getModelValue("rulename"));
        rule.setNumber((String) getModelValue("rulenumber"));
        rule.setDescription((String) getModelValue("ruledesc"));
        rule.setSourceType((String) getModelValue("rulesource"));
        rule.setRuleType(RuleTypeEnum.CONFIG_CAL.getValue());
        rule.setStatus((String) getModelValue("rulestatus"));
        rule.setCategoryName((String) getModelValue("rulecategory"));
        rule.setCategoryId(getPageCache().get("categoryId"));
        rule.setCategoryEntity(getPageCache().get("categoryEntity"));
        rule.setSequence(NumberUtil.toInt(getPageCache().get("sequence")));
        DynamicObjectCollection templates = (DynamicObjectCollection) getModel().getValue("templates");
        List<Pair<Long, Long>> ruleTemplates = new ArrayList<>();
        // Each selected template row adds a pair of the base data id and its group value, the same
        // pair shape afterCreateNewData reads back.
        templates.forEach(template -> ruleTemplates.add(Pair.onePair(template.getDynamicObject("fbasedataid").getLong("id"), template.getDynamicObject("fbasedataid").getLong("group"))));
        rule.setTemplates(ruleTemplates);
        return rule;
    }

    void setRuleId(Long id) {
        getModel().setValue("ruleid", id);
    }

    void saveSuccess() {
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "WebRulePlugin_13", "epm-emr-formplugin"));
    }

    /**
     * Checks the number, the name and that there is at least one logic, then rejects duplicate
     * logic codes, then checks each logic. Every failure becomes an error notification and a false
     * result. For example, codes A, B, A group to {A=2, B=1}, so A is reported.
     */
    boolean checkRuleInput(RuleBean rule) {
        try {
            if (Strings.isNullOrEmpty(rule.getNumber())) {
                throw new KDBizException(ResManager.loadKDString("规则编码不能为空。", "WebRulePlugin_21", "epm-emr-formplugin"));
            }
            if (Strings.isNullOrEmpty(rule.getName())) {
                throw new KDBizException(ResManager.loadKDString("规则名称不能为空。", "WebRulePlugin_22", "epm-emr-formplugin"));
            }
            if (CollectionUtils.isEmpty(rule.getLogics())) {
                throw new KDBizException(ResManager.loadKDString("至少要有一个规则逻辑。", "WebRulePlugin_37", "epm-emr-formplugin"));
            }
            List<RuleLogic> logics = rule.getLogics();
            if (logics == null || logics.isEmpty()) {
                return true;
            }
            // Codes are counted per value; any count of two or more is a duplicate.
            Map<String, Long> collect = logics.stream().collect(Collectors.groupingBy(x -> x.getLogicCode(), Collectors.counting()));
            long count = collect.values().stream().filter(x -> x >= 2L).count();
            if (count > 0L) {
                Optional<Map.Entry<String, Long>> first = collect.entrySet().stream().filter(k -> k.getValue() >= 2L).findFirst();
                String code = first.isPresent() ? first.get().getKey() : "";
                throw new KDBizException(ResManager.loadKDString("已存在编码为%s的规则逻辑，编码无法自动生成，需要手工维护。", "WebRulePlugin_23", "epm-emr-formplugin", new Object[]{code}));
            }
            for (RuleLogic item : logics) {
                boolean b = checkLogicInput(item);
                if (!b) {
                    return false;
                }
            }
        } catch (Exception e) {
            log.error(e);
            getView().showErrorNotification(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * A logic needs a name, a code and a belonging model; the first missing one is reported and
     * gives false.
     */
    boolean checkLogicInput(RuleLogic item) {
        try {
            if (Strings.isNullOrEmpty(item.getLogicName())) {
                throw new KDBizException(ResManager.loadKDString("逻辑名称不能为空。", "WebRulePlugin_24", "epm-emr-formplugin"));
            }
            if (Strings.isNullOrEmpty(item.getLogicCode())) {
                throw new KDBizException(ResManager.loadKDString("逻辑编码不能为空。", "WebRulePlugin_25", "epm-emr-formplugin"));
            }
            if (item.getLogicBelong() == null) {
                throw new KDBizException(ResManager.loadKDString("逻辑归属不能为空。", "WebRulePlugin_26", "epm-emr-formplugin"));
            }
        } catch (Exception e) {
            log.error(e);
            getView().showErrorNotification(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Sends DATA_INIT with the category entity from the page cache and the given logics. Loading,
     * refreshing, saving and submitting all use it to redraw the control.
     */
    void refreshCustomCtrl(List<RuleLogic> logics) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("RuleCategory", getPageCache().get("categoryEntity"));
        jsonObject.put("RuleLogics", logics);
        PluginCallbackEvent<Object> result = new PluginCallbackEvent(Constants.ResponseType.DATA_INIT.name(), jsonObject);
        SendToVue(result);
    }

    /**
     * Changes the rule status only for a saved rule that matches the database. The new status
     * arrives as primaryKey, as sent by sendRuleStatus, and saveRule then stores it along with the
     * same items.
     */
    void switchEnableStatus(JSONObject param) {
        String ruleStr = getStringOrDefault(param, "items", "");
        if (!checkIsSave(ruleStr)) {
            return;
        }
        String status = getStringOrDefault(param, "primaryKey", "");
        if (!Strings.isNullOrEmpty(status)) {
            getModel().setValue("rulestatus", status);
            saveRule(param);
        }
    }

    /**
     * Loads the stored rule and aligns it with the form for comparison. Category values come from
     * getRule, because the stored bean is compared with the current one, and expanded and focused
     * are reset on each logic.
     */
    public RuleBean getOriginFromDB(Long ruleId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId,
                "emr_rule_entity");
        RuleBean ruleBean = RuleSaveHelper.fromDynamicObject(rule);

        RuleBean constRule = getRule();
        ruleBean.setCategoryId(constRule.getCategoryId());
        ruleBean.setCategoryName(constRule.getCategoryName());
        ruleBean.setCategoryEntity(constRule.getCategoryEntity());
        ruleBean.getLogics().forEach(x -> {
            x.setExpanded(false);
            x.setFocused(false);
        });

        return ruleBean;
    }


    /**
     * Sends only a fresh id and the rule number for the copy; no logic content is sent with it.
     */
    void copyLogic() {
        JSONObject obj = new JSONObject();
        String id = String.valueOf(ID.genLongId());
        String ruleNumber = (String) getModel().getValue("rulenumber");
        obj.put("id", id);
        obj.put("ruleNumber", ruleNumber);
        PluginCallbackEvent<Object> result = new PluginCallbackEvent(Constants.ResponseType.DATA_COPY_LOGIC.name(), obj);
        SendToVue(result);
    }

    /**
     * Shared setup for the factor and scope dialogs, which open the same modal form scoped by the
     * current model and the chosen business model.
     */
    private FormShowParameter initFormShowParameter(Long bizModelId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("emr_rule_factors_select");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelid", getModelId());
        formShowParameter.setCustomParam("bizmodelid", bizModelId);
        return formShowParameter;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        final Control field = (Control) evt.getSource();
        final String key = field.getKey();

        if ("templates".equals(key)) {
            evt.addCustomQFilter(
                new QFilter("model", "=", getModelId())
                    .and("businessdomain", "=", getDomainId())
            );
        } else if ("bizmodel".equals(key)) {
            final ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            param.getListFilterParameter().setFilter(new QFilter("enable", "=", "1"));
        }
    }

    /**
     * Reads the id of the domain field, which afterCreateNewData sets on both paths.
     */
    long getDomainId() {
        return (Long) getModelValue("domainid_id");
    }

    /**
     * Modify permission on the rule list, required for delete and enable/disable requests.
     */
    boolean checkPermModify() {
        return ModelPermHelper.checkPermission(getModelId(), getBizAppId(), "emr_rule_list", "4715a0df000000ac");
    }

    /**
     * Debug permission on the rule list, checked before a segment debug.
     */
    boolean checkPermDebug() {
        return ModelPermHelper.checkPermission(getModelId(), getBizAppId(), "emr_rule_list", "49DRU4CE+T97");
    }

    /**
     * The status code is carried in primaryKey with an empty payload; switchEnableStatus reads it
     * from the primaryKey of the control's request.
     */
    void sendRuleStatus(String status) {
        PluginCallbackEvent<Object> result = new PluginCallbackEvent<>(Constants.ResponseType.DATA_SWITCH_ENABLE.name(), new JSONObject());
        result.primaryKey = status;
        SendToVue(result);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String changeName = e.getProperty().getName();
        if ("bizmodel".equalsIgnoreCase(changeName))
            getPageCache().put("is_model_change", "true");
    }
}
