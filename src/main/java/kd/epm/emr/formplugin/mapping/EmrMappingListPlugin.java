/*
 * Drives the list of mapping relations ("emr_mapping_relation"), scoped to the selected model and
 * data model (bizmodel). Toolbar clicks are checked in beforeItemClick and then run in itemClick.
 * New and the number hyperlink open the "emr_mapping_edit" tab through showForm. Delete waits for
 * the confirm box and finishes in confirmCallBack, while enable and disable run in updateStatus.
 * Both hand the selected ids to EmrMappingRelationService, turn the rules it returns into
 * per-mapping failure messages through tranReferencedRuleMap, and log the mappings that were not
 * blocked. The last used bizmodel is kept in the user memory entry "domain" and restored when a
 * new page is created.
 */
package kd.epm.emr.formplugin.mapping;

import com.alibaba.fastjson.JSONObject;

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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.mapping.helper.EmrMappingRelationServiceHelper;
import kd.epm.emr.business.rules.mapping.service.EmrMappingRelationService;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;

/**
 * List form plugin whose model holds the "model", "bizmodel" and "hidedisabled" header fields that
 * filter the bill list.
 */
public class EmrMappingListPlugin extends AbstractEmrBaseListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The F7 listener is added only when a bizmodel control exists on the form, so
        // beforeF7Select then runs for that field as well as for any listeners the base class
        // registers.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("bizmodel");
        if (null != basedataEdit) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        Control control = (Control) event.getSource();
        // While no model is chosen (id 0), every F7 is cancelled except the one whose key equals
        // getModelSign(), so the model must be picked first.
        if (getModelId() == 0L && !getModelSign().equals(control.getKey())) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择“体系”。", "EmrMappingListPlugin_1", "epm-emr-formplugin"));
            event.setCancel(true);
            return;
        }
        if ("bizmodel".equals(control.getKey())) {
            // Restricts the data model choices to those belonging to the current model.
            event.addCustomQFilter(new QFilter("model", "=", getModelId()));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Setting cancel here stops the click from reaching itemClick, so the checks below gate
        // the actions there.
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();

        // 非空校验
        switch (itemKey) {
            case "bar_new":
                boolean passed = checkNotNull();
                if (!passed) {
                    evt.setCancel(true);
                    return;
                }
                break;
            case "bar_enable":
                // Enable, disable and delete need at least one selected row; otherwise a tip is
                // shown and the click is cancelled.
                checkBeforeOperate(ResManager.loadKDString("请先选择要启用的映射关系。", "EmrMappingListPlugin_2", "epm-emr-formplugin"), evt);
                break;
            case "bar_disable":
                checkBeforeOperate(ResManager.loadKDString("请先选择要禁用的映射关系。", "EmrMappingListPlugin_3", "epm-emr-formplugin"), evt);
                break;
            case "bar_delete":
                checkBeforeOperate(ResManager.loadKDString("请先选择要删除的映射关系。", "EmrMappingListPlugin_4", "epm-emr-formplugin"), evt);
                break;
            default:
                break;
        }
    }

    /**
     * Shared by the three selection checks; the message passed in s is shown only when nothing is
     * selected.
     */
    private void checkBeforeOperate(String s, BeforeItemClickEvent evt) {
        if (CollectionUtils.isEmpty(selectedMappings())) {
            getView().showTipNotification(s);
            evt.setCancel(true);
        }
    }

    private boolean checkNotNull() {
        // The model is checked before the data model, so only the first missing field is reported.
        if (getModel().getValue("model") == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择“体系”。", "EmrMappingListPlugin_1", "epm-emr-formplugin"));
            return false;
        }
        if (getModel().getValue("bizmodel") == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择'数据模型'。", "EmrMappingListPlugin_5", "epm-emr-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IOperationTypeInfo operationType = null;
        Map<String, Object> params = new HashMap<>();
        // New and the hyperlink both pass the model id and the bizmodel id, so the edit form opens
        // under the same scope as the list.
        params.put("model", this.getModelId());
        params.put("bizmodel", this.getModelValue("bizmodel_id"));
        switch (itemKey) {
            case "bar_new":
                // A mapping_id of 0 marks a new record and also fixes the page id, for example the
                // list page id plus "0", so a second New click reactivates the open new tab
                // instead of opening another one.
                params.put("mapping_id", 0L);
                openMappingEditForm(params, OperationStatus.ADDNEW);
                break;
            case "bar_refresh":
                refresh();
                break;
            case "bar_delete":
                // Deletion happens only in confirmCallBack, which matches this prompt by the
                // "bar_delete" callback id.
                getView().showConfirm(ResManager.loadKDString("是否确认删除？", "EmrMappingListPlugin_6", "epm-emr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(itemKey, this));
                break;
            case "bar_enable":
            case "bar_disable":
                updateStatus(itemKey);
                break;
            default:
                break;
        }
    }


    /**
     * Shared by enable and disable; any item key other than "bar_enable" is treated as disable.
     */
    private void updateStatus(String itemKey) {
        StatusEnum statusEnum;
        if (itemKey.equals("bar_enable")) {
            statusEnum = StatusEnum.ENABLE;
        } else {
            statusEnum = StatusEnum.DISABLE;
        }

        Set<Long> selectedIds = new HashSet<>(selectedMappings());
        // Number and name are read before the status change so the failure messages and the log
        // can still name each mapping.
        DynamicObjectCollection entryEntity = QueryServiceHelper.query("emr_mapping_relation", "id,number,name", new QFilter("id", "in", selectedIds).toArray());
        // Ids are unique because the query is by id, so toMap cannot hit duplicate keys.
        Map<Long, DynamicObject> mappingMap = entryEntity.stream().collect(Collectors.toMap(e -> e.getLong("id"), Function.identity()));

        // The returned rules are treated as references that blocked the change; an empty list
        // means every selected mapping was updated.
        List<DynamicObject> referenceRules = EmrMappingRelationService.updateMappingStatus(new ArrayList<>(selectedIds),statusEnum.getCode());
        if (CollectionUtils.isEmpty(referenceRules)) {
            getView().showSuccessNotification(String.format(ResManager.loadKDString("已%s。", "EmrMappingListPlugin_7", "epm-emr-formplugin"), statusEnum.getDesc()));
        } else {
            Map<Long, List<DynamicObject>> referencedRuleMap = tranReferencedRuleMap(referenceRules);
            // Counts are per mapping, not per rule: with 5 selected and rules that reference 2
            // distinct mappings, the title reads 3 succeeded and 2 failed.
            String title = ResManager.loadKDString("成功禁用%1$s条数据，失败%2$s条数据。", "EmrMappingListPlugin_8", "epm-emr-formplugin", selectedIds.size() - referencedRuleMap.size(), referencedRuleMap.size());
            // After removal selectedIds holds only the mappings that changed, which the log below
            // uses.
            selectedIds.removeAll(referencedRuleMap.keySet());

            StringBuilder sb = new StringBuilder();
            referencedRuleMap.forEach((factorId, rules) -> {
                DynamicObject factor = mappingMap.get(factorId);
                // Mapping ids that the earlier query did not return are left out of the detail
                // text.
                if (factor != null) {
                    String ruleNames = rules.stream().map(EmrMappingRelationServiceHelper::getRuleName).collect(Collectors.joining(","));
                    sb.append(ResManager.loadKDString("%1$s_%2$s：被“%3$s”引用，禁用失败。", "EmrMappingListPlugin_9", "epm-emr-formplugin",
                            factor.getString("number"), factor.getString("name"), ruleNames));
                    sb.append("\n");
                }
            });
            getView().showMessage(title, sb.toString(), MessageTypes.Commit);
        }

        // The log is written only when at least one mapping changed, with their numbers joined by
        // commas.
        if (CollectionUtils.isNotEmpty(selectedIds)) {
            String mappingNumbers = selectedIds.stream().map(updateFactorId -> {
                        DynamicObject factor = mappingMap.get(updateFactorId);
                        if (factor == null) {
                            return null;
                        }
                        return factor.getString("number");
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining(","));
            if (itemKey.equals("bar_enable")) {
                writeLog(OperationTypeEnum.ENABLE, OperationMsgUtil.getEnableSucWithNumber(mappingNumbers));
            } else {
                writeLog(OperationTypeEnum.DISABLE, OperationMsgUtil.getDisableSucWithNumber(mappingNumbers));
            }
        }
        refresh();
    }

    private void refresh() {
        // The selection is cleared before reloading so that later actions do not run on rows
        // picked before the refresh.
        getBillList().clearSelection();
        getBillList().refresh();
    }


    @Override
    public UserMemoryBean initUserMemoryBean() {
        // F7的记忆功能
        UserMemoryBean bean = super.initUserMemoryBean();
        // Only the "domain" entry is remembered; afterCreateNewData reads its "bizmodel" key and
        // updateUserMemoryBean writes it.
        bean.getProp().setF7Fields(Collections.singletonList("domain"));
        return bean;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Restores the last remembered data model when the page is created, if a "domain" entry
        // exists.
        Optional.ofNullable(getUserMemoryBean())
                .ifPresent(userMemoryBean -> {
                    JSONObject srcJson = userMemoryBean.getSrcJson("domain");
                    if (srcJson != null) {
                        getModel().setValue("bizmodel", srcJson.getLong("bizmodel"));
                    }

                });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("model".equals(name) || "bizmodel".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            // Clearing either field is undone by putting back the old value; beginInit and endInit
            // keep that reset from firing propertyChanged again.
            if (Objects.isNull(newValue)) {
                getModel().beginInit();
                getModel().setValue(name, oldValue);
                getModel().endInit();
            } else if ("model".equals(name)) {
                // 查询该体系下对应的数据模型
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("emr_bizmodel", "id", new QFilter("model", "=", ((DynamicObject) newValue).getLong("id")).toArray());
                getModel().beginInit();
                if (dynamicObject == null) {
                    getModel().setValue("bizmodel", null);
                } else {
                    getModel().setValue("bizmodel", dynamicObject.getLong("id"));
                }
                getModel().endInit();
                getView().updateView("bizmodel");
            } else {
                // Only a data model picked directly by the user is saved to user memory.
                updateUserMemoryBean(((DynamicObject) newValue).getLong("id"));
            }
            // The list is reloaded after either field changes so it matches the new filter.
            refresh();
        }
        if ("hidedisabled".equals(name)) {
            refresh();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Rows must match both the model and the data model, and the newest are listed first.
        e.getQFilters().add(new QFilter("model", "=", getModelId()).and("bizmodel", "=", LongUtil.toLong(getModelValue("bizmodel_id"))));
        e.setOrderBy("createtime desc");
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The permission check runs before the base handler sees the click.
        checkOperationPerm("hyperclick");
        super.billListHyperLinkClick(args);

        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("number".equals(fieldName)) {
            // The default open is cancelled. The page id uses the same formula as showForm, so a
            // mapping that is already open in a tab is reactivated.
            args.setCancel(true);
            String pageId = getView().getPageId() + getFocusRowPkId();
            IFormView view = getView();
            IFormView mainPageView = view.getMainView();
            if (!ObjectUtils.isEmpty(mainPageView) && !ObjectUtils.isEmpty(mainPageView.getView(pageId))) {
                IFormView childView = mainPageView.getView(pageId);
                childView.activate();
                view.sendFormAction(childView);
            } else {
                // The focused row's primary key becomes mapping_id, and the form opens in EDIT
                // status.
                Long mappingId = LongUtil.toLong(getFocusRowPkId());
                Map<String, Object> params = new HashMap<>();
                params.put("model", this.getModelId());
                params.put("bizmodel", this.getModelValue("bizmodel_id"));
                params.put("mapping_id", mappingId);
                openMappingEditForm(params, OperationStatus.EDIT);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The list is refreshed after any answer to the delete prompt; the delete itself runs only
        // on Yes with a non-empty selection.
        if ("bar_delete".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                Set<Long> selectedIds = new HashSet<>(selectedMappings());

                if (CollectionUtils.isNotEmpty(selectedIds)) {
                    DynamicObjectCollection entryEntity = QueryServiceHelper.query("emr_mapping_relation", "id,number,name", new QFilter("id", "in", selectedIds).toArray());
                    Map<Long, DynamicObject> mappingMap = entryEntity.stream().collect(Collectors.toMap(e -> e.getLong("id"), Function.identity()));

                    // As with updateStatus, the returned rules name the mappings that could not be
                    // deleted because rules reference them.
                    List<DynamicObject> referenceRules = EmrMappingRelationService.deleteMapping(new ArrayList<>(selectedIds));
                    if (CollectionUtils.isEmpty(referenceRules)) {
                        getView().showSuccessNotification(ResManager.loadKDString("成功删除映射关系。", "EmrMappingListPlugin_10", "epm-emr-formplugin"));
                    } else {
                        Map<Long, List<DynamicObject>> failMappingIdMap = tranReferencedRuleMap(referenceRules);
                        String title = ResManager.loadKDString("成功删除%1$s条数据，失败%2$s条数据。", "EmrMappingListPlugin_11", "epm-emr-formplugin", selectedIds.size() - failMappingIdMap.size(), failMappingIdMap.size());

                        selectedIds.removeAll(failMappingIdMap.keySet());
                        StringBuilder detailInfo = new StringBuilder();
                        failMappingIdMap.forEach((failFactorId, rules) -> {
                            DynamicObject mapping = mappingMap.get(failFactorId);
                            // Failed mappings with no rules, or missing from the earlier query,
                            // add no detail line.
                            if (mapping != null && CollectionUtils.isNotEmpty(rules)) {
                                String ruleNames = rules.stream().map(EmrMappingRelationServiceHelper::getRuleName).collect(Collectors.joining(","));
                                detailInfo.append(ResManager.loadKDString("%1$s_%2$s：被“%3$s”引用，删除失败。", "EmrMappingListPlugin_12", "epm-emr-formplugin",
                                        mapping.getString("number"), mapping.getString("name"), ruleNames));
                                detailInfo.append("\n");
                            }
                        });
                        getView().showMessage(title, detailInfo.toString(), MessageTypes.Commit);
                    }

                    // Numbers of the mappings that were actually deleted, comma-joined, for the
                    // operation log.
                    String deleteMappingNumbers = selectedIds.stream().map(deleteMappingId -> {
                                DynamicObject factor = mappingMap.get(deleteMappingId);
                                if (factor == null) {
                                    return null;
                                }
                                return factor.getString("number");
                            })
                            .filter(Objects::nonNull)
                            .collect(Collectors.joining(","));
                    writeLog(OperationTypeEnum.DELETE, OperationMsgUtil.getSaveSucTipWithNumber(deleteMappingNumbers));
                }
            }
            refresh();
        }
    }

    /**
     * Each selected row's primary key is turned into a string and then parsed to Long by LongUtil.
     */
    private List<Long> selectedMappings() {
        return getBillList().getSelectedRows().stream().map(listSelectedRow -> {
            return LongUtil.toLong(listSelectedRow.getPrimaryKeyValue() + "");
        }).collect(Collectors.toList());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();
        // Only closing the edit tab, identified by the action id set in openMappingEditForm,
        // reloads the list.
        if ("emr_mapping_edit".equals(actionId)) {
            refresh();
        }
    }

    // region 打开窗口
    private void openMappingEditForm(Map<String, Object> params, OperationStatus status) {
        // The callback id equals the form id, which closedCallBack checks.
        CloseCallBack closeCallBack = new CloseCallBack(this, "emr_mapping_edit");
        showForm("emr_mapping_edit", params, closeCallBack, ShowType.MainNewTabPage, status);
    }

    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, OperationStatus status) {
        // The page id is the list page id followed by mapping_id, so each mapping, and the new
        // record with id 0, maps to one tab.
        String pageId = this.getView().getPageId() + params.get("mapping_id");
        FormShowParameter param = new FormShowParameter();
        IFormView view = getView();
        IFormView mainPageView = view.getMainView();
        // If the main view already holds that page, it is activated and no new form is shown.
        if (!ObjectUtils.isEmpty(mainPageView) && !ObjectUtils.isEmpty(mainPageView.getView(pageId))) {
            IFormView childView = mainPageView.getView(pageId);
            childView.activate();
            view.sendFormAction(childView);
        } else {
            param.getOpenStyle().setShowType(showType);
            if (ShowType.MainNewTabPage == showType) {
                // Main-tab pages get the right open style for this app id.
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(param, view, this.getBizAppId());
            }
            param.setStatus(status);
            param.setFormId(formId);
            param.setPageId(pageId);
            // Custom params and the close callback are set only when present.
            if (!params.isEmpty()) {
                param.setCustomParams(params);
            }
            if (closeCallBack != null) {
                param.setCloseCallBack(closeCallBack);
            }
            this.getView().showForm(param);
        }
    }
    // endregion

    /**
     * 更新最近一次使用的数据模型
     */
    private void updateUserMemoryBean(Long bizModelId) {
        // Only an existing "domain" entry is updated; with no memory bean or no such entry,
        // nothing is saved.
        UserMemoryBean userMemoryBean = getUserMemoryBean();
        if (userMemoryBean != null && userMemoryBean.getSrcJson("domain") != null) {
            JSONObject res = userMemoryBean.getSrcJson("domain");
            res.put("bizmodel", bizModelId);
            userMemoryBean.replaceJson("domain", res);
            // The changed memory is saved and cached in the page cache, so afterCreateNewData can
            // read it back later.
            UserQuerySelectHelper.saveAndCache(userMemoryBean, getPageCache());
        }
    }

    /**
     * Groups the blocking rules by the mapping id in "mappingids.fbasedataid", for example rules
     * R1 and R2 on mapping 7 and R3 on mapping 9 give {7:[R1,R2], 9:[R3]}, which is 2 failures.
     * Null or empty input gives an empty map.
     */
    private static Map<Long, List<DynamicObject>> tranReferencedRuleMap(List<DynamicObject> referenceRules) {
        if (CollectionUtils.isEmpty(referenceRules)) {
            return Collections.emptyMap();
        }
        return referenceRules.stream().collect(Collectors.groupingBy(r -> r.getLong("mappingids.fbasedataid")));
    }
}
