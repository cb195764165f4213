/*
 * Drives a rule list page in which a category tree on the left filters a bill list of rules,
 * scoped by the selected model and domain fields. Toolbar items (beforeItemClick, then itemClick)
 * create, copy, enable, disable, delete, submit, move and open logs for rules. The category
 * buttons (beforeClick, then click) add, edit, delete and reorder categories. Confirmation dialogs
 * and child forms report back through confirmCallBack and closedCallBack, which refresh the list
 * or rebuild the tree. Subclasses supply the rule type, the tree context, the preset-category
 * test, the default category and the category filter used when moving rules.
 */
package kd.epm.emr.formplugin.rules;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.permission.util.DynamicObjectUtils;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.constant.RuleConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.formplugin.treelist.AbstractTreeListF7Plugin;

import org.jetbrains.annotations.NotNull;

/**
 * 业务规则基础界面类
 */
public abstract class AbstractEmrIndependenceRuleListPlugin extends AbstractTreeListF7Plugin {
    /**
     * Control keys for the category tree buttons. registerListener registers click listeners for
     * these keys. The same strings are reused as confirm and close-callback ids, so changing a
     * value changes both the routing and the callback matching.
     */
    public static final String BTN_ADDNEW = "btn_addnew";
    public static final String BTN_DELETE = "btn_delete";
    public static final String BTN_EDIT = "btn_edit";
    public static final String BTN_UP = "btn_up";
    public static final String BTN_DOWN = "btn_down";
    /**
     * Serves both as the operation key passed to checkOperationPerm and as the close-callback id
     * of the rule edit form opened from a number link.
     */
    public static final String HYPERCLICK = "hyperclick";

    /**
     * Toolbar key for moving rules. It is also the close-callback id of the move dialog, so
     * closedCallBack refreshes the list when that dialog closes.
     */
    public static final String BAR_MOVE = "bar_move";
    /**
     * Page-cache key holding the id of the category that should have focus. It is written just
     * before initTree runs: with the default category when nothing is focused, with a new
     * category's id after an add, and with the parent id before a category delete.
     */
    protected static final String CACHE_FOCUSCATEGORYID = "cache_focuscategoryid";
    /**
     * List column keys hidden in beforeCreateListColumns. The lookup goes through getHideFields,
     * so a subclass can return a different set instead of editing this one.
     */
    protected static final Set<String> HIDE_FIELDS = Sets.newHashSet("ruletype", "entryentity.seq", "segment_number", "segment_name", "segment_ownermodel.name", "segment_isenable", "segment_scopeshow", "segment_expressionshow", "segment_comment");
    /**
     * Holds the rule type being moved only while the move flow checks, with getCategoryFilter,
     * whether any target category exists. It is reset to null in a finally block, so outside that
     * check it stays null.
     */
    protected String moveRuleType;

    /**
     * Wires the tree node click, the domain F7 and the five category buttons to this plugin.
     * Without this, treeNodeClick, beforeF7Select, beforeClick and click would never fire for
     * those controls.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.getTreeView().addTreeNodeClickListener(this);
        BasedataEdit basedataEdit = this.getControl("domain");
        // The domain field may be absent from the form. In that case only the other listeners are
        // registered.
        if (null != basedataEdit) {
            basedataEdit.addBeforeF7SelectListener(this);
        }

        this.addClickListeners(BTN_ADDNEW, BTN_DELETE, BTN_EDIT, BTN_UP, BTN_DOWN);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);

        Control control = (Control) event.getSource();
        // getModelSign is the key of the model field, so the model F7 is still allowed to open
        // while the model is empty; otherwise the user could never pick one.
        if (this.getModelId() == 0L && !(this.getModelSign().equals(control.getKey()))) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择“体系”。", "AbstractEmrIndependenceRuleListPlugin_1", "epm-emr-formplugin"));
            event.setCancel(true);
            return;
        }

        if ("domain".equals(control.getKey())) {
            event.addCustomQFilter(new QFilter("model", "=", this.getModelId()));
        }
    }

    @Override
    protected ModelF7ParamContext getModelF7Param() {
        // Limits the model selector to EMR applications for the emr_rule_list entity. The source
        // application is taken from this form's show parameter.
        ModelF7ParamContext ctx = new ModelF7ParamContext();
        ctx.setEntityNumber("emr_rule_list");
        ctx.setSrcAppNum(this.getView().getFormShowParameter().getAppId());
        ctx.setQueryAppTypes(Collections.singletonList(AppTypeEnum.EMR));
        return ctx;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_new":
                // checkNotNull can also fill in a missing domain as a side effect, so a later
                // new-rule form always gets a domain whenever a model is set.
                boolean passed = this.checkNotNull();
                if (!passed) {
                    evt.setCancel(true);
                    return;
                }
                break;
            case "bar_copy":
                checkBeforeOperate(ResManager.loadKDString("请先选择要复制的规则。", "AbstractEmrIndependenceRuleListPlugin_2", "epm-emr-formplugin"), evt);
                break;
            case "bar_enable":
                checkBeforeOperate(ResManager.loadKDString("请先选择要生效的规则。", "AbstractEmrIndependenceRuleListPlugin_3", "epm-emr-formplugin"), evt);
                break;
            case "bar_disable":
                checkBeforeOperate(ResManager.loadKDString("请先选择要失效的规则。", "AbstractEmrIndependenceRuleListPlugin_4", "epm-emr-formplugin"), evt);
                break;
            case "bar_delete":
                checkBeforeOperate(ResManager.loadKDString("请先选择要删除的规则。", "AbstractEmrIndependenceRuleListPlugin_5", "epm-emr-formplugin"), evt);
                break;
            case "bar_submit":
                checkBeforeOperate(ResManager.loadKDString("请先选择需要提交的业务规则后，再点击提交。", "EmrRuleListPlugin_41", "epm-emr-formplugin"), evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if (evt.getSource() instanceof Control) {
            Control control = (Control) evt.getSource();
            String key = control.getKey();
            switch (key) {
                case BTN_EDIT:
                    if (isPresetCategory()) {
                        getView().showErrorNotification(ResManager.loadKDString("预置规则分类不允许编辑。", "AbstractEmrIndependenceRuleListPlugin_45", "epm-emr-formplugin"));
                        evt.setCancel(true);
                    }
                    break;
                case BTN_DELETE:
                    if (isPresetCategory()) {
                        getView().showErrorNotification(ResManager.loadKDString("预置规则分类不允许删除。", "AbstractEmrIndependenceRuleListPlugin_42", "epm-emr-formplugin"));
                        evt.setCancel(true);
                    }
                    break;
                case BTN_UP:
                case BTN_DOWN:
                    if (isPresetCategory()) {
                        getView().showErrorNotification(ResManager.loadKDString("预置规则分类不允许移动。", "AbstractEmrIndependenceRuleListPlugin_46", "epm-emr-formplugin"));
                        evt.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Shows the given tip and cancels the item click when no list row is selected. The message
     * text s is supplied per toolbar item.
     */
    protected void checkBeforeOperate(String s, BeforeItemClickEvent evt) {
        if (CollectionUtils.isEmpty(this.selectedRules())) {
            this.getView().showTipNotification(s);
            evt.setCancel(true);
        }
    }

    /**
     * Returns false, with an error, only when the model is empty. When the model is set but the
     * domain is not, it assigns the domain returned by UserQuerySelectHelper.getRandomDomainId for
     * the current model and returns true. So callers get a model and usually a domain.
     */
    protected boolean checkNotNull() {
        if (this.getModel().getValue("model") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“体系”。", "AbstractEmrIndependenceRuleListPlugin_1", "epm-emr-formplugin"));
            return false;
        }

        if (this.getModel().getValue("domain") == null) {
            this.getModel().setValue("domain", UserQuerySelectHelper.getRandomDomainId(this.getModelId()));
        }
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        IOperationTypeInfo operationType = null;
        switch (itemKey) {

            case "bar_new":
                operationType = OperationTypeEnum.ADD;
                this.barNewItemClick();
                break;
            case "bar_refresh":
                // The tree is rebuilt before the list refresh because setFilter reads category ids
                // from the cached tree.
                initTree();
                this.refresh();
                break;
            case "bar_delete":
                // Only opens the confirmation. The rules are deleted in confirmCallBack under the
                // callback id bar_delete.
                this.getView().showConfirm(ResManager.loadKDString("是否确认删除？", "AbstractEmrIndependenceRuleListPlugin_7", "epm-emr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("bar_delete", this));
                break;
            case "bar_copy":
                operationType = OperationTypeEnum.COPY;
                // Reads every existing rule number and sequence in the same model, domain and rule
                // types. The numbers are checked for duplicates, and the sequences give the
                // starting point for the copies.
                DynamicObjectCollection ruleDys = QueryServiceHelper.query(
                        "emr_rule_entity",
                        "number,sequence",
                        new QFilter("model", "=", this.getModelId())
                                .and("domain", "=", this.getValue("domain_id"))
                                .and(new QFilter("ruletype", "in", this.getRuleTypes())).toArray()
                );

                List<String> numbers = ruleDys.stream().map(dy -> dy.getString("number")).collect(Collectors.toList());

                // The highest existing sequence, or 0 when there are none. Each copy takes the
                // next value: with a maximum of 7 and two copies, they get 8 and 9.
                int count = ruleDys.stream()
                        .map(dy -> dy.getInt("sequence"))
                        .max(Integer::compareTo)
                        .orElse(0);
                // Loads the full selected rules, including their entry rows, so that
                // DynamicObjectUtils.copy can duplicate the logic segments.
                DynamicObject[] sourceRules = BusinessDataServiceHelper.load(this.selectedRules().toArray(), this.getBillList().getEntityType());
                List<DynamicObject> newRules = new ArrayList<>();
                Map<Long, Long> source2Target = new HashMap<>();
                List<String> failedMessages = new ArrayList<>(sourceRules.length);
                for (DynamicObject rule : sourceRules) {
                    DynamicObject newRuleDy = BusinessDataServiceHelper.newDynamicObject("emr_rule_entity");
                    // A copy's number is the source number plus "copy". For example, R01 becomes
                    // R01copy. The copy is skipped with a message when that number already exists
                    // in the queried scope.
                    String number = rule.getString("number") + "copy";
                    if (RuleUtil.existNumber(numbers, number)) {
                        failedMessages.add(String.format(ResManager.loadKDString("'%1$s'规则复制失败，已存在编码为'%2$s'的规则，请调整后再执行复制或手工新增。", "AbstractEmrIndependenceRuleListPlugin_8", "epm-emr-formplugin"), rule.getString("number"), number));
                        continue;
                    }

                    String name = String.format(ResManager.loadKDString("%s复制", "AbstractEmrIndependenceRuleListPlugin_9", "epm-emr-formplugin"), rule.getString("name"));
                    // The derived number and name are both longer than the source, so a source
                    // near the RuleConstant limits can fail here. Such a rule is skipped rather
                    // than truncated.
                    if (number.length() > RuleConstant.MAX_NUMBER_LIMIT || name.length() > RuleConstant.MAX_NAME_LIMIT) {
                        failedMessages.add(String.format(ResManager.loadKDString("“%s”规则复制失败，编码或名称超过最大字符数量限制，请调整后再执行复制。", "AbstractEmrIndependenceRuleListPlugin_32", "epm-emr-formplugin"), rule.getString("number")));
                        continue;
                    }
                    // Identity, audit and sequence fields, including the entry ids and the segment
                    // audit fields, are left out so the copy gets new rows instead of reusing the
                    // source's keys and history. Those values are set just below.
                    DynamicObjectUtils.copy(rule, newRuleDy,
                            Sets.newHashSet("id", "creator", "createtime", "modifier", "modifytime", "sequence", "entryentity.id",
                                    "segment_creator",
                                    "segment_createtime",
                                    "segment_modifier",
                                    "segment_modifytime"));
                    // The id is generated before saving so that source2Target can already map
                    // source to copy. The assignment copies below depend on that mapping.
                    newRuleDy.set("id", DB.genGlobalLongId());
                    newRuleDy.set("number", number);
                    newRuleDy.set("name", name);
                    newRuleDy.set("sequence", ++count);
                    newRuleDy.set("creator", RequestContext.get().getCurrUserId());
                    // Sets the category from the source's category id, so the copy stays in the
                    // same category as its source.
                    newRuleDy.set("rulecategory", rule.getLong("rulecategory.id"));
                    // Every logic segment of the copy is reset to the saved-but-unsubmitted
                    // status, and its commit expressions are cleared. The copy's segments
                    // therefore start without the source's committed expressions.
                    newRuleDy.getDynamicObjectCollection("entryentity").forEach(dy -> {
                        dy.set("segment_creator", RequestContext.get().getCurrUserId());
                        dy.set("segment_commitexpression", null);
                        dy.set("segment_commitjsexpr", null);
                        dy.set("segment_status", RuleStatusEnum.RuleLogicStatusEnum.SaveUnSubmit.getValue());
                    });
                    // Only rules that passed both checks enter the mapping. The assignment copy
                    // below relies on this to skip rules that failed.
                    source2Target.put(rule.getLong("id"), newRuleDy.getLong("id"));
                    newRules.add(newRuleDy);
                }

                // Picks the notification from the failure count. No failures shows success. Some
                // failures, for example 1 of 3, shows a tip listing the reasons. When every
                // selected rule failed, an error is shown.
                if (CollectionUtils.isEmpty(failedMessages)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "AbstractEmrIndependenceRuleListPlugin_11", "epm-emr-formplugin"));
                } else {
                    if (failedMessages.size() < sourceRules.length) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("部分成功，存在失败记录。错误信息：%s", "AbstractEmrIndependenceRuleListPlugin_12", "epm-emr-formplugin"), String.join(System.lineSeparator(), failedMessages)));
                    } else {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("复制失败。错误信息：%s", "AbstractEmrIndependenceRuleListPlugin_13", "epm-emr-formplugin"), String.join(System.lineSeparator(), failedMessages)));
                    }
                }

                // Template assignments of the rules actually copied are duplicated, with rule_id
                // remapped through source2Target to the new rule id.
                DynamicObject[] ruleAssignTemplateDys = BusinessDataServiceHelper.load(
                        "emr_rule_assigntemplate",
                        "rule,template,templategroup,executetype",
                        new QFilter("rule", "in", this.selectedRules()).toArray()
                );

                List<DynamicObject> newRuleAssignTemplates = new ArrayList<>(ruleAssignTemplateDys.length);
                for (DynamicObject ruleAssignTemplateDy : ruleAssignTemplateDys) {
                    // A missing mapping means that rule's copy was skipped, so its template
                    // assignments are not duplicated.
                    Long targetRuleId = source2Target.get(ruleAssignTemplateDy.getLong("rule_id"));
                    if (targetRuleId == null) {
                        continue;
                    }
                    DynamicObject newRuleAssignTemplateDy = BusinessDataServiceHelper.newDynamicObject("emr_rule_assigntemplate");
                    // id and rule are excluded so the new row gets its own key. rule_id is then
                    // pointed at the copied rule.
                    DynamicObjectUtils.copy(ruleAssignTemplateDy, newRuleAssignTemplateDy, Sets.newHashSet("id", "rule"));
                    newRuleAssignTemplateDy.set("rule_id", targetRuleId);
                    newRuleAssignTemplateDy.set("creator", RequestContext.get().getCurrUserId());
                    newRuleAssignTemplates.add(newRuleAssignTemplateDy);
                }
                // The new rules and their template assignments are saved together inside one
                // TXUtils.required callback, rules first.
                TXUtils.required(tx -> {
                    SaveServiceHelper.save(newRules.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(newRuleAssignTemplates.toArray(new DynamicObject[0]));
                });
                // The afterSave hook receives the source-to-copy id map after saving. The default
                // does nothing.
                this.afterSave(source2Target);
                this.refresh();
                break;
            case "bar_enable":
            case "bar_disable":
                // Enable and disable share one path. Each selected rule gets the target status and
                // the current user and time as modifier, and all rules are saved in one batch
                // call.
                DynamicObject[] targetRules = BusinessDataServiceHelper.load(this.selectedRules().toArray(), this.getBillList().getEntityType());
                boolean isEnable = "bar_enable".equals(itemKey);
                for (DynamicObject rule : targetRules) {
                    rule.set("status", isEnable ? RuleStatusEnum.ENABLE.getStatus() : RuleStatusEnum.DISABLE.getStatus());
                    rule.set("modifier", RequestContext.get().getCurrUserId());
                    rule.set("modifytime", new Date());
                }
                SaveServiceHelper.save(targetRules);
                if (isEnable) {
                    operationType = OperationTypeEnum.ENABLE;
                    this.getView().showSuccessNotification(ResManager.loadKDString("已成功生效所选的业务规则。", "AbstractEmrIndependenceRuleListPlugin_14", "epm-emr-formplugin"));
                } else {
                    operationType = OperationTypeEnum.DISABLE;
                    this.getView().showSuccessNotification(ResManager.loadKDString("已成功失效所选的业务规则。", "AbstractEmrIndependenceRuleListPlugin_15", "epm-emr-formplugin"));
                }
                this.refresh();
                break;

            case "bar_executelog":
                IFormView view = this.getView();
                IFormView mainPageView = view.getMainView();
                ListShowParameter listShowParameter = new ListShowParameter();
                // The page id joins this page's id, the item key and the model id. One log tab
                // therefore exists per model, and a second click reuses it.
                String pageId = this.getView().getPageId() + "bar_executelog" + this.getModelId();
                // If the log tab is already open in the main view, it is activated and its list
                // refreshed instead of opening another tab.
                if (null != mainPageView && null != mainPageView.getView(pageId)) {
                    IFormView childView = mainPageView.getView(pageId);
                    childView.activate();
                    BillList billList = childView.getControl("billlistap");
                    billList.refresh();
                    view.sendFormAction(childView);
                } else {
                    listShowParameter.setPageId(pageId);
                    listShowParameter.setBillFormId("emr_rule_log");
                    OpenStyleUtil.setRightOpenStyle4MainNewTabPage(listShowParameter, this.getView(), getBizAppId());
                    // The log list is opened filtered by model, domain, the debug log type, the
                    // selected rule ids serialized to JSON, and this page's rule type.
                    listShowParameter.setCustomParam("model", this.getModel().getValue("model_id"));
                    listShowParameter.setCustomParam("domain", this.getModelValue("domain_id"));
                    listShowParameter.setCustomParam("type", RuleLogTypeEnum.RULE_DEBUG.getValue());
                    listShowParameter.setCustomParam("triggerIds", SerializationUtils.toJsonString(this.selectedRules()));
                    listShowParameter.setCustomParam("ruleType", this.getRuleTypeEnum().getValue());
                    this.getView().showForm(listShowParameter);
                }


                break;
            case "bar_submit":
                // Submission waits for confirmation. The rules are submitted in confirmCallBack
                // under the callback id commitCallBack.
                operationType = OperationTypeEnum.SUBMIT;
                this.getView().showConfirm(ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？", "ScriptRulePlugin_5", "epm-emr-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("commitCallBack", this));
                break;
            case BAR_MOVE:
                // Checks the selection itself, because beforeItemClick has no case for this key.
                ListSelectedRowCollection selectedRows = this.getBillList().getSelectedRows();
                if (CollectionUtils.isEmpty(selectedRows)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选中需要移动的业务规则后再操作。", "AbstractEmrIndependenceRuleListPlugin_33", "epm-emr-formplugin"));
                    return;
                }

                JSONArray jsonArray = new JSONArray();
                // Each selected rule is turned into a JSON entry for the move dialog. Its rule
                // type is collected to decide which categories may receive it.
                DynamicObjectCollection moveRules = QueryServiceHelper.query("emr_rule_entity",
                        "id,number,name,ruletype,rulecategory.name",
                        new QFilter("id", "in", selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList())).toArray());
                Set<String> ruleTypes = new HashSet<>(moveRules.size());
                for (DynamicObject moveRule : moveRules) {
                    jsonArray.add(buildJsonObject(moveRule));
                    ruleTypes.add(moveRule.getString("ruletype"));
                }

                // One distinct type uses that type. Mixed types resolve to CONFIG_CAL only when
                // CONFIG_CAL is among them, so {CONFIG_CAL, X} gives CONFIG_CAL. Mixed types
                // without it, or an unknown value, leave null and the move is refused.
                RuleTypeEnum ruleTypeEnum = null;
                if (ruleTypes.size() == 1) {
                    ruleTypeEnum = RuleTypeEnum.getEnumFromValue(ruleTypes.iterator().next());
                } else if (ruleTypes.contains(RuleTypeEnum.CONFIG_CAL.getValue())) {
                    ruleTypeEnum = RuleTypeEnum.CONFIG_CAL;
                }

                if (Objects.isNull(ruleTypeEnum)) {
                    this.getView().showTipNotification(ResManager.loadKDString("规则类型为空，不支持移动。", "AbstractEmrIndependenceRuleListPlugin_37", "epm-emr-formplugin"));
                    return;
                }

                // moveRuleType is set only for the duration of the existence query and always
                // cleared in finally, even on an early return or an exception.
                try {
                    setMoveRuleType(ruleTypeEnum.getValue());

                    // When getCategoryFilter matches no category, there is nowhere to move the
                    // rules, so the dialog is not opened.
                    boolean isExistCategory = QueryServiceHelper.exists("emr_rule_category", this.getCategoryFilter());
                    if (!isExistCategory) {
                        this.getView().showTipNotification(ResManager.loadKDString("没有可以移动到的分类。", "AbstractEmrIndependenceRuleListPlugin_47", "epm-emr-formplugin"));
                        return;
                    }
                } finally {
                    setMoveRuleType(null);
                }

                // Opens the move dialog modally with the model, the domain, the rules as JSON and
                // the resolved type. Its close callback uses the key BAR_MOVE, so the list
                // refreshes afterwards.
                FormShowParameter formShowParameter1 = new FormShowParameter();
                formShowParameter1.setFormId("emr_moverule");
                formShowParameter1.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter1.setCustomParam("model", this.getModelId());
                formShowParameter1.setCustomParam("domain", this.getModel().getValue("domain_id"));
                formShowParameter1.setCustomParam("moverule", jsonArray);
                formShowParameter1.setCustomParam("ruletype", ruleTypeEnum.getValue());
                formShowParameter1.setCloseCallBack(new CloseCallBack(this, itemKey));
                this.getView().showForm(formShowParameter1);
                break;
            default:
                break;
        }

        // Logs once for the operations that set a type. Refresh, execute log, move and delete set
        // none here.
        if (operationType != null) {
            this.writeLog(operationType, null);
        }
    }

    /**
     * Hook run after copied rules are saved, with source rule id mapped to new rule id. Only rules
     * actually copied appear in the map.
     */
    protected void afterSave(Map<Long, Long> source2Target) {
    }

    /**
     * Filter on emr_rule_category for categories that can receive moved rules. While it is
     * evaluated, getMoveRuleType returns the type being moved.
     */
    protected abstract QFilter[] getCategoryFilter();

    /**
     * Opens the new-rule form for this page's rule type. The form is prefilled with the focused
     * category's id and text and marked as manually sourced. Its close callback bar_new refreshes
     * the list.
     */
    protected void barNewItemClick() {
        Map<String, Object> focusNode = this.getFocusCategoryNode();
        FormShowParameter formShowParameter = this.initFormShowParameter(this.getRuleTypeEnum().getValue());
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCustomParam("categoryName", focusNode.get("text"));
        formShowParameter.setCustomParam("categoryId", focusNode.get("id"));
        formShowParameter.setCustomParam("rulesource", RuleStatusEnum.RuleSourceTypeEnum.MANUAL.getValue());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bar_new"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Rule types used to scope the number and sequence query when copying. By default this is just
     * getRuleTypeEnum; a subclass can widen it.
     */
    protected List<String> getRuleTypes() {
        return Collections.singletonList(this.getRuleTypeEnum().getValue());
    }

    /**
     * Builds one entry for the move dialog from the queried id, number, name and category name.
     */
    private Object buildJsonObject(DynamicObject moveRule) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", moveRule.getLong("id"));
        jsonObject.put("number", moveRule.getString("number"));
        jsonObject.put("name", moveRule.getString("name"));
        jsonObject.put("category", moveRule.getString("rulecategory.name"));
        return jsonObject;
    }

    /**
     * 初始化FormShowParameter对象
     *
     * @param ruleType 规则类型
     */
    protected FormShowParameter initFormShowParameter(String ruleType) {
        // Falls back to emr_rule_script_edit when the type value matches no RuleTypeEnum;
        // otherwise the enum's edit form is used. The model, domain and category entity are always
        // passed.
        String formId = "emr_rule_script_edit";
        RuleTypeEnum type = RuleTypeEnum.getEnumFromValue(ruleType);
        if (type != null) {
            formId = type.getEditFormId();
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, getView(), getBizAppId());
        formShowParameter.setCustomParam("model", this.getModel().getValue("model_id"));
        formShowParameter.setCustomParam("domain", this.getModel().getValue("domain_id"));
        formShowParameter.setCustomParam("categoryEntity", "emr_rule_category");
        return formShowParameter;
    }

    /**
     * 获取树形结构的焦点规则分类信息
     */
    protected Map<String, Object> getFocusCategoryNode() {
        // When the tree has no focused node, the default category id is put in the page cache and
        // the tree is rebuilt, then the focus is read again. Callers thus usually get the default
        // category instead of null.
        TreeView treeView = this.getView().getControl("treeviewap");
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        if (focusNode == null) {
            this.getPageCache().put(CACHE_FOCUSCATEGORYID, this.getDefaultCategoryId() + "");
            this.initTree();
            focusNode = treeView.getTreeState().getFocusNode();
        }
        return focusNode;
    }

    /**
     * Clears the selection before reloading, so operations after a refresh do not act on rows that
     * may no longer be shown.
     */
    protected void refresh() {
        this.getBillList().clearSelection();
        this.getBillList().refresh();
    }

    @Override
    public UserMemoryBean initUserMemoryBean() {
        // Adds domain to the remembered F7 fields, alongside whatever the parent bean already
        // holds.
        UserMemoryBean bean = super.initUserMemoryBean();
        bean.getProp().setF7Fields(Collections.singletonList("domain"));
        return bean;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        if ("model".equals(name) || "domain".equals(name)) {
            // Only the first change-set entry is read; for these header fields it carries the new
            // and old value.
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();

            if (Objects.isNull(newValue)) {
                this.getModel().beginInit();
                this.getModel().setValue(name, oldValue);
                this.getModel().endInit();
            } else if ("model".equals(name)) {
                long id = UserQuerySelectHelper.getRandomDomainId(((DynamicObject) newValue).getLong("id"));
                this.getModel().beginInit();
                if (id == 0L) {
                    this.getModel().setValue("domain", null);
                } else {
                    this.getModel().setValue("domain", id);
                }
                this.getModel().endInit();
                // updateView is needed because values set during init are pushed to the client
                // only when the field is updated explicitly.
                this.getView().updateView("domain");
            }

            // Also runs after a reverted clear, so the tree and list are always rebuilt for the
            // value now in the field.
            this.initTree();
            this.refresh();
        }

        // Toggling hidedisabled only changes the status filter in setFilter, so a list refresh is
        // enough.
        if ("hidedisabled".equals(name)) {
            this.refresh();
        }
    }

    /**
     * Supplies the tree data used by initTree. Each subclass defines which categories appear.
     */
    @Override
    protected abstract DynamicTreeContext getDynamicTreeContext();

    protected AbstractTreeBuilder getTreeBuilder(DynamicTreeContext context) {
        // Default builder for the category tree. Subclasses may return another
        // AbstractTreeBuilder.
        return new SimpleDynamicTreeBuilder(context);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        boolean passed = this.checkNotNull();
        if (!passed) {
            evt.setCancel(true);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Limits the list to the focused category and all its descendants, in the current model
        // and domain. With hidedisabled set, only enabled rules are shown. The list is ordered by
        // sequence, which the copy flow keeps increasing.
        super.setFilter(e);
        e.getQFilters().add(new QFilter("rulecategory", "in", this.getCategoryIds()).and("model", "=", this.getValue("model_id")).and("domain", "=", this.getValue("domain_id")));
        if ((Boolean) this.getModel().getValue("hidedisabled")) {
            e.getQFilters().add(new QFilter("status", "=", RuleStatusEnum.ENABLE.getStatus()));
        }
        e.setOrderBy("sequence");
    }

    /**
     * Returns the focused category id plus every descendant id. With no cached tree or no matching
     * node it returns an empty list. For a tree A→(B,C) with B→D, selecting A gives [A, B, D, C].
     */
    protected List<Long> getCategoryIds() {
        TreeNode rootWithCache = AbstractTreeBuilder.getRootWithCache(this.getTreeView());
        if (rootWithCache == null) {
            return new ArrayList<>();
        } else {
            TreeNode treeNode = rootWithCache.getTreeNode(this.getSelectCategoryId());
            if (treeNode == null) {
                return new ArrayList<>();
            }

            List<Long> leafNodeIds = new ArrayList<>();

            leafNodeIds.add(LongUtil.toLong(treeNode.getId()));
            if (!treeNode.isLeaf()) {
                this.addLeafNode(treeNode, leafNodeIds);
            }
            return leafNodeIds;
        }
    }

    /**
     * Walks depth first and adds every descendant, whether an inner node or a leaf, before its own
     * children.
     */
    private void addLeafNode(TreeNode treeNode, List<Long> leafNodeIds) {
        for (TreeNode child : treeNode.getChildren()) {
            leafNodeIds.add(LongUtil.toLong(child.getId()));
            if (!child.isLeaf()) {
                this.addLeafNode(child, leafNodeIds);
            }
        }
    }

    protected TreeView getTreeView() {
        return this.getControl("treeviewap");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        this.checkOperationPerm(HYPERCLICK);
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("number".equals(fieldName)) {
            args.setCancel(true);
            Object focusRowPkId = this.getFocusRowPkId();
            // The page id is this page's id plus the rule's primary key. Clicking the same rule
            // twice therefore reaches the same tab.
            String pageId = this.getView().getPageId() + focusRowPkId;
            IFormView view = this.getView();
            IFormView mainPageView = view.getMainView();
            if (ObjectUtils.isEmpty(mainPageView) || ObjectUtils.isEmpty(mainPageView.getView(pageId))) {
                // Looks up the rule's type and category so the form matching its type is opened in
                // edit mode with that category prefilled.
                DynamicObject rule = QueryServiceHelper.queryOne("emr_rule_entity", "ruletype,name,rulecategory.id,rulecategory.name", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(focusRowPkId))});
                FormShowParameter formShowParameter = this.initFormShowParameter(rule.getString("ruletype"));
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setPageId(pageId);
                formShowParameter.setCustomParam("categoryId", rule.getLong("rulecategory.id"));
                formShowParameter.setCustomParam("categoryName", rule.getString("rulecategory.name"));
                formShowParameter.setCustomParam("ruleid", LongUtil.toLong(focusRowPkId));
                // The caption is the form entity's display name, a dash, and the rule name.
                formShowParameter.setCaption(EntityMetadataCache.getDataEntityType(formShowParameter.getFormId()).getDisplayName().getLocaleValue() + "-" + rule.getString("name"));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, HYPERCLICK));
                // Hook that lets subclasses adjust the show parameter for this rule before it
                // opens.
                this.beforeBillListHyperLinkClickShowForm(formShowParameter, rule);
                this.getView().showForm(formShowParameter);
            } else {
                IFormView childView = mainPageView.getView(pageId);
                childView.activate();
                view.sendFormAction(childView);
            }
        }
    }

    /**
     * No-op by default; called just before a rule edit form is shown from a number link.
     */
    protected void beforeBillListHyperLinkClickShowForm(FormShowParameter formShowParameter, DynamicObject rule) {

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("bar_delete".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            Set<Long> selectedIds = new HashSet<>(this.selectedRules());
            // Rules referenced by a rule task are removed from the set first, so only unreferenced
            // rules are deleted.
            Map<Long, List<DynamicObject>> ruleTaskMap = RuleTaskHelper.getRefTaskDynsMap(selectedIds);
            selectedIds.removeAll(ruleTaskMap.keySet());

            // Numbers are read before deleting because the rows are gone afterwards and the log
            // message needs them.
            DynamicObjectCollection doc = QueryServiceHelper.query("emr_rule_entity", "id,number", new QFilter[]{new QFilter("id", "in", selectedIds)});
            DeleteServiceHelper.delete("emr_rule_entity", new QFilter[]{new QFilter("id", "in", selectedIds)});
            if (ruleTaskMap.isEmpty()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("已成功删除所选的业务规则。", "AbstractEmrIndependenceRuleListPlugin_16", "epm-emr-formplugin"));
            } else {
                // selectedIds now holds only the deletable rules. For example, 5 selected with 2
                // referenced reports 3 deleted and 2 failed.
                String title = ResManager.loadKDString("成功删除%1$s条数据，失败%2$s条数据。", "AbstractEmrIndependenceRuleListPlugin_17", "epm-emr-formplugin", selectedIds.size(), ruleTaskMap.size());
                StringBuilder sb = new StringBuilder();
                // Keeps the last row if an id repeats. Missing rules print empty number and name
                // in their failure line.
                Map<Long, DynamicObject> ruleMap = QueryServiceHelper.query("emr_rule_entity", "id,number,name", new QFilter[]{new QFilter("id", "in", ruleTaskMap.keySet())}).stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (e1, e2) -> e2));
                for (Map.Entry<Long, List<DynamicObject>> kv : ruleTaskMap.entrySet()) {
                    Set<String> taskNames = kv.getValue().stream().map(e -> e.getString("number") + "_" + e.getString("name")).collect(Collectors.toSet());
                    sb.append(ResManager.loadKDString("%1$s_%2$s：被规则任务“%3$s”引用，删除失败。", "AbstractEmrIndependenceRuleListPlugin_18", "epm-emr-formplugin",
                            ruleMap.get(kv.getKey()) != null ? ruleMap.get(kv.getKey()).getString("number") : "", ruleMap.get(kv.getKey()) != null ? ruleMap.get(kv.getKey()).getString("name") : "", String.join("，", taskNames)));
                    sb.append("\n");
                }
                this.getView().showMessage(title, sb.toString(), MessageTypes.Commit);
            }

            this.writeLog(OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(doc.stream().map(e -> e.getString("number")).collect(Collectors.joining(","))));
            this.refresh();
        }

        if (BTN_DELETE.equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            // The parent id is cached before the tree rebuild below, so the parent can take focus
            // once the deleted category disappears.
            this.getPageCache().put(CACHE_FOCUSCATEGORYID, this.getCatalogParentId());
            String categoryName = (String) getFocusCategoryNode().get("longtext");
            // Includes the focused category itself. RuleHelper.checkDeleteRuleCategory returns a
            // non-empty message when any of them cannot be deleted, and then nothing is deleted.
            List<Long> catalogIdsWithChild = this.getCatalogIdsWithChild(true);
            String msg = RuleHelper.checkDeleteRuleCategory(catalogIdsWithChild);

            if (StringUtils.isNotEmpty(msg)) {
                String title = ResManager.loadKDString("删除失败", "EmrRuleListPlugin_38", "epm-emr-formplugin");
                this.getView().showMessage(title, msg, MessageTypes.Commit);
            } else {
                DeleteServiceHelper.delete("emr_rule_category", new QFilter("id", "in", catalogIdsWithChild).toArray());
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "AbstractEmrIndependenceRuleListPlugin_20", "epm-emr-formplugin"));
                this.writeLog(OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(categoryName));
                this.initTree();
            }
        }

        if ("commitCallBack".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            // Submits the rows that getSelectedIds returns at the time of confirmation, then
            // refreshes so the commit status column updates.
            RuleSaveHelper.submitRules(this.getSelectedIds());
            this.getView().showSuccessNotification(ResManager.loadKDString("所选业务规则提交成功。", "EmrRuleListPlugin_42", "epm-emr-formplugin"));
            this.refresh();
        }
    }

    protected List<Long> selectedRules() {
        // Converts each selected primary key through its string form to a Long, in selection
        // order.
        return this.getBillList().getSelectedRows().stream().map(listSelectedRow -> LongUtil.toLong("" + listSelectedRow.getPrimaryKeyValue())).collect(Collectors.toList());
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        String key = ((ColumnDesc) e.getSource()).getKey();
        if ("templates".equals(key)) {
            long id = e.getRowData().getLong("id");
            QFilter filter = new QFilter("rule", "=", id);
            DynamicObjectCollection assignTemplates = QueryServiceHelper.query(
                    "emr_rule_assigntemplate",
                    "template.name", filter.toArray()
            );

            StringJoiner stringJoiner = new StringJoiner(",");
            assignTemplates.stream()
                    .map(dy -> dy.getString("template.name"))
                    .filter(Objects::nonNull)
                    .forEach(stringJoiner::add);

            e.setFormatValue(stringJoiner.toString());
        } else if ("rulecommitstatus".equals(key)) {
            long id = e.getRowData().getLong("id");
            QFilter filter = new QFilter("id", "=", id);
            DynamicObject ruleDyn = BusinessDataServiceHelper.loadSingle(
                    "emr_rule_entity",
                    "id,entryentity.segment_status", filter.toArray()
            );
            DynamicObjectCollection logics = ruleDyn.getDynamicObjectCollection("entryentity");
            // With no segments the cell keeps its default value.
            if (CollectionUtils.isNotEmpty(logics)) {
                e.setFormatValue(getSegmentStatus(logics));
            }
        }
    }

    /**
     * By default the status of the first segment stands for the whole rule. Subclasses can combine
     * the segments differently.
     */
    protected Object getSegmentStatus(DynamicObjectCollection logics) {
        return logics.get(0).get("segment_status");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn listColumn : listColumns) {
            if (this.getHideFields().contains(listColumn.getListFieldKey())) {
                listColumn.setVisible(0);
            }
        }
    }

    @NotNull
    protected Set<String> getHideFields() {
        return HIDE_FIELDS;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();

        switch (key) {
            case BTN_ADDNEW:
                BaseShowParameter formShowParameter = new BaseShowParameter();
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.setFormId("emr_rule_category");
                // The new category is created under the focused category, in the current model.
                formShowParameter.setCaption(this.getCateFromCaption(true));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("440px");
                styleCss.setHeight("330px");
                formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                formShowParameter.setCustomParam("parent", this.getSelectCategoryId());
                formShowParameter.setCustomParam("model", this.getModelId());
                DynamicObject domainDyn = (DynamicObject) getValue("domain");
                // The form opens only when a domain is set, because the domain is required as a
                // parameter.
                if (domainDyn != null) {
                    formShowParameter.setCustomParam("domain", domainDyn.getLong("id"));
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
                    this.getView().showForm(formShowParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("业务模型不能为空。", "AbstractEmrIndependenceRuleListPlugin_21", "epm-emr-formplugin"));
                }
                break;
            case BTN_EDIT:
                formShowParameter = new BaseShowParameter();
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setFormId("emr_rule_category");
                // Edit opens the focused category by primary key in a larger modal.
                formShowParameter.setPkId(this.getSelectCategoryId());
                formShowParameter.setCaption(this.getCateFromCaption(false));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                styleCss = new StyleCss();
                styleCss.setWidth("600px");
                styleCss.setHeight("400px");
                formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
                this.getView().showForm(formShowParameter);
                break;
            case BTN_DELETE:
                // Delete is offered only when neither the category nor any descendant holds a
                // rule. The delete itself waits for the BTN_DELETE confirmation.
                List<Long> categoryIds = this.getCatalogIdsWithChild(true);
                boolean assignRules = QueryServiceHelper.exists("emr_rule_entity", new QFilter("rulecategory", "in", categoryIds).toArray());
                if (!assignRules) {
                    this.getView().showConfirm(ResManager.loadKDString("是否确认删除当前分类？", "AbstractEmrIndependenceRuleListPlugin_43", "epm-emr-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(BTN_DELETE, this));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前分类或者下级分类下存在规则，不允许删除。", "AbstractEmrIndependenceRuleListPlugin_44", "epm-emr-formplugin"));
                }
                break;
            case BTN_UP:
            case BTN_DOWN:
                this.upAndDownCatalog(Objects.equals(key, BTN_UP));
                break;
            default:
                break;
        }
    }

    /**
     * The focused tree node id is the selected category id.
     */
    protected String getSelectCategoryId() {
        return this.getFocusNodeId();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();
        if (BTN_ADDNEW.equals(actionId) || HYPERCLICK.equals(actionId) || BAR_MOVE.equals(actionId)
                || "bar_new".equals(actionId)) {
            this.refresh();
        }

        if (BTN_ADDNEW.equals(actionId) || BTN_EDIT.equals(actionId) || BTN_DELETE.equals(actionId)) {
            if (BTN_ADDNEW.equals(actionId)) {
                Object returnData = event.getReturnData();
                // Only a non-empty List return value is used. Any other return leaves the cached
                // focus unchanged.
                if (returnData instanceof List) {
                    List<Long> pkIdList = (List) returnData;
                    if (CollectionUtils.isNotEmpty(pkIdList)) {
                        this.getPageCache().put(CACHE_FOCUSCATEGORYID, pkIdList.get(0) + "");
                    }
                }
            }
            this.initTree();
        }
    }

    /**
     * 上下移动目录
     */
    protected void upAndDownCatalog(boolean isUp) {
        Map<String, Object> focusNode = this.getFocusCategoryNode();
        if (focusNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条分类。", "AbstractEmrIndependenceRuleListPlugin_25", "epm-emr-formplugin"));
            return;
        }

        Long catalogId = LongUtil.toLong(focusNode.get("id"));
        if (!checkCatalog(catalogId)) {
            return;
        }

        String selectNodeId = IDUtils.toString(catalogId);
        TreeNode selectNode, rootNode, parentNode;
        rootNode = AbstractTreeBuilder.getRootWithCache(this.getTreeView());
        selectNode = rootNode.getTreeNode(selectNodeId);
        if (null == selectNode) {
            return;
        }
        if (!StringUtils.isEmpty(selectNode.getParentid())
                && null != (parentNode = rootNode.getTreeNode(selectNode.getParentid()))) {
            if (parentNode.getChildren().size() == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("该分类的父节点只有一个下级节点，不能上移下移。", "AbstractEmrIndependenceRuleListPlugin_26", "epm-emr-formplugin"));
                return;
            }

            List<TreeNode> brothers = parentNode.getChildren();
            int index = brothers.indexOf(selectNode);
            // Index 0 cannot move up, and the last index cannot move down. For example, with three
            // siblings, index 1 moving up swaps with index 0.
            if (isUp && 0 == index) {
                this.getView().showTipNotification(ResManager.loadKDString("该分类已是当前父节点的最顶层，不能上移。", "AbstractEmrIndependenceRuleListPlugin_27", "epm-emr-formplugin"));
                return;
            }
            if (!isUp && (index == (brothers.size() - 1))) {
                this.getView().showTipNotification(ResManager.loadKDString("该分类已是当前父节点的最下层，不能下移。", "AbstractEmrIndependenceRuleListPlugin_28", "epm-emr-formplugin"));
                return;
            }

            // 记录交换节点seq
            String swapNodeId = brothers.get(isUp ? (index - 1) : (index + 1)).getId();
            // Only the two sequence values change. The new order appears after initTree rebuilds
            // the tree.
            this.swapCatalogSeq("emr_rule_category", IDUtils.toLong(selectNodeId), IDUtils.toLong(swapNodeId));

            this.initTree();
            // The log message uses the long text of the node focused after the rebuild.
            this.writeLog(OperationTypeEnum.ENABLE, OperationMsgUtil.getSaveSucTipWithNumber((String) getFocusCategoryNode().get("longtext")));
            if (isUp) {
                this.getView().showSuccessNotification(ResManager.loadKDString("上移成功", "AbstractEmrIndependenceRuleListPlugin_29", "epm-emr-formplugin"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("下移成功", "AbstractEmrIndependenceRuleListPlugin_30", "epm-emr-formplugin"));
            }
        } else {
            // Nodes without a resolvable parent end here and are not moved.
            this.getView().showTipNotification(ResManager.loadKDString("该分类的父节点只有一个下级节点，不能上移下移。", "AbstractEmrIndependenceRuleListPlugin_26", "epm-emr-formplugin"));
        }
    }

    /**
     * Loads both categories and exchanges their sequence values, so 3 and 5 become 5 and 3, then
     * saves both. If exactly two rows are not found, for example the same id twice, nothing is
     * saved.
     */
    public void swapCatalogSeq(String entityNumber, Long catalogId, Long swapCatalogId) {
        DynamicObject[] dyns = BusinessDataServiceHelper.load(entityNumber, "sequence", new QFilter("id", "in", Sets.newHashSet(catalogId, swapCatalogId)).toArray());
        if (dyns.length == 2) {
            Integer swapSeq0 = dyns[0].getInt("sequence");
            Integer swapSeq1 = dyns[1].getInt("sequence");

            dyns[0].set("sequence", swapSeq1);
            dyns[1].set("sequence", swapSeq0);
            SaveServiceHelper.save(dyns);
        }
    }

    /**
     * Returns false with a tip only when the id is null and the focused node is not a root
     * catalog, as isRootCatalog decides from the parent id.
     */
    protected boolean checkCatalog(Long catalogId) {
        if (IDUtils.isNull(catalogId) && !isRootCatalog()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条分类。", "AbstractEmrIndependenceRuleListPlugin_25", "epm-emr-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * A root catalog is one whose focused node has a null parent id.
     */
    protected boolean isRootCatalog() {
        return IDUtils.isNull(IDUtils.toLong(this.getCatalogParentId()));
    }

    /**
     * Reads the parent id of the focused node, or returns null when there is no focus.
     */
    protected String getCatalogParentId() {
        Map<String, Object> node = getFocusCategoryNode();
        return MapUtils.isNotEmpty(node) ? (String) node.get("parentid") : null;
    }

    /**
     * Collects the focused category's descendant ids, plus its own id when containSelf is true, as
     * Longs.
     */
    protected List<Long> getCatalogIdsWithChild(boolean containSelf) {
        TreeNode treeNode = AbstractTreeBuilder.getRootWithCache(this.getTreeView()).getTreeNode(this.getSelectCategoryId());
        List<String> allNodeIds = AbstractTreeBuilder.getAllChildNodeIds(treeNode, containSelf);
        return IDUtils.toLongs(allNodeIds);
    }

    /**
     * Builds the add or edit caption with the display name that EmrRuleConstant.RULE_TYPE_NAME_MAP
     * gives for this page's rule type.
     */
    protected String getCateFromCaption(boolean isNew) {
        return isNew ? ResManager.loadKDString("新增%s分类", "AbstractEmrIndependenceRuleListPlugin_40", "epm-emr-formplugin", EmrRuleConstant.RULE_TYPE_NAME_MAP.get(this.getRuleTypeEnum().getValue()))
                : ResManager.loadKDString("编辑%s分类", "AbstractEmrIndependenceRuleListPlugin_41", "epm-emr-formplugin", EmrRuleConstant.RULE_TYPE_NAME_MAP.get(this.getRuleTypeEnum().getValue()));
    }

    /**
     * When true, the category edit, delete and move buttons are refused in beforeClick.
     */
    protected abstract boolean isPresetCategory();

    /**
     * The rule type this page manages. It drives the new-rule form, the copy scope, the log filter
     * and the category captions.
     */
    protected abstract RuleTypeEnum getRuleTypeEnum();

    /**
     * Category id cached for focus when the tree has no focused node.
     */
    protected abstract Long getDefaultCategoryId();


    /**
     * Returns the rule type being moved while the category existence check runs; null at any other
     * time.
     */
    public String getMoveRuleType() {
        return moveRuleType;
    }

    public void setMoveRuleType(String moveRuleType) {
        this.moveRuleType = moveRuleType;
    }
}
