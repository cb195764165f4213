/*
 * Drives a list page of share factors ("分摊因子") belonging to a chosen model and business domain,
 * and the page's toolbar, grid links and dialogs. refreshEntry reloads the grid from the database
 * whenever the model/domain selection changes, a child form closes, or a status change or delete
 * finishes. Add, copy and row links open an edit form in a main-page tab whose page id is built
 * from the factor id, so an open tab is reused. Enable, disable and delete go through
 * ShareFactorHelper, which returns referencing rules for factors it could not change. Delete waits
 * for a confirm dialog, with the selected ids kept in the page cache meanwhile.
 */
package kd.epm.emr.formplugin.sharefactor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.business.rules.transfer.exports.ShareFactorExportService;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;

/**
 * 分摊因子列表页面
 */
public class ShareFactorListPlugin extends AbstractEmrBaseListPlugin implements HyperLinkClickListener {

    /**
     * Logger used by doExport to record export failures with their stack trace.
     */
    private static final Log LOG = LogFactory.getLog(ShareFactorListPlugin.class);
    /**
     * Field keys of the model and domain selectors on the page header; also used as keys in the
     * parameter maps passed to child forms and as query property names.
     */
    private static final String model = "model";
    private static final String domain = "domain";
    /**
     * Key of the grid entry that lists the factors; its rows carry id, number, name, bizmodel,
     * type, status, modifier, modifytime and dimfieled.
     */
    private static final String entryentity = "entryentity";
    private static final String BTN_ADD = "btn_add";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_DELETE = "btn_delete";
    private static final String BTN_ENABLE = "btn_enable"; //启用
    private static final String BTN_DISABLE = "btn_disable"; //禁用
    private static final String BTN_COPY = "btn_copy";
    private static final String BTN_CLOSE = "btn_close";
    private static final String BTN_EXPORT = "btn_export";
    private static final String BTN_IMPORT = "btn_import";

    /**
     * Custom parameter key holding the factor id for the edit form: 0 for a new factor, the source
     * id when copying, the row id when editing.
     */
    public static final String FACTOR_ID = "factor_id";
    /**
     * Custom parameter set to the string "true" only by copyFactor; showForm parses it with
     * Boolean.parseBoolean to tell a copy tab from an edit tab of the same factor.
     */
    public static final String COPY_FLAG = "copy_flag";

    /**
     * Page cache key that keeps the JSON array of selected ids between the delete button click and
     * the confirmation callback.
     */
    private static final String DELETE_FACTOR_ID = "delete_factor_id";

    // 重写 afterCreateNewData 方法以实现页面初始化时的逻辑
    @Override
    public void afterCreateNewData(EventObject e) {
        //设置默认体系
        setDefaultModel();

        //检查入参
        if (checkParams()) {
            //填充数据
            refreshEntry();
        }

    }

    // 检查页面参数
    private boolean checkParams() {
        // Both checks warn the user and return false, so callers such as afterCreateNewData and
        // doImport stop before querying with an empty selection; getCtrlId turns an unset selector
        // into 0.
        long modelId = getModelId();
        if (modelId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“体系”。", "ShareFactorListPlugin_0",
                    "epm-emr-formplugin", new Object[0]));
            return false;
        }
        Long domainId = (Long) getCtrlId(domain);
        if (domainId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“业务模型”。", "ShareFactorListPlugin_1",
                    "epm-emr-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * Silently returns when model or domain is unset, unlike checkParams, because it is also
     * called from callbacks where a warning would be noise.
     */
    private void refreshEntry() {
        long modelId = getModelId();
        if (modelId == 0L) {
            return;
        }
        Long domainId = (Long) getCtrlId(domain);
        if(domainId == 0L) {
            return;
        }

        // Loads every share factor matching both the current model and domain, newest first by
        // createtime, including the dimension field sub-entries needed for the dimfieled column.
        QFilter qFilter = new QFilter(model, "=", modelId);
        qFilter.and(domain, "=", domainId);
        DynamicObject[] shareFactors = BusinessDataServiceHelper.load("emr_sharefactor_entity",
                "id,number,name,bizmodel.id,status,type,"
                        + "emr_sharefactor_dimfield.id,emr_sharefactor_dimfield.beanid,modifier.id,modifytime",
                qFilter.toArray(), "createtime desc");
        // Grid rows are rebuilt from scratch each time: existing rows are deleted, then exactly
        // shareFactors.length rows are created and filled by index, inside beginInit so the
        // per-cell setValue calls do not fire change events.
        IDataModel dataModel = ((IDataModel)this.getModel());
        dataModel.beginInit();
        dataModel.deleteEntryData(entryentity);
        // With no matching factors the grid is left empty but still pushed to the client so stale
        // rows disappear.
        if (null == shareFactors || shareFactors.length == 0) {
            //无数据
            getView().updateView(entryentity);
            return;
        }
        dataModel.batchCreateNewEntryRow(entryentity, shareFactors.length);
        int rowIndex = 0;
        for (DynamicObject shareFactor : shareFactors) {
            // rowIndex advances once per loaded factor in both branches, so row n always holds the
            // n-th factor from the query result.
            long bizModelId = shareFactor.getLong("bizmodel.id");
            dataModel.setValue("id", shareFactor.getLong("id"), rowIndex);
            dataModel.setValue("number", shareFactor.getString("number"), rowIndex);
            dataModel.setValue("name", shareFactor.get("name"), rowIndex);
            dataModel.setValue("bizmodel", bizModelId, rowIndex);
            dataModel.setValue("type", shareFactor.getString("type"), rowIndex);
            dataModel.setValue("status", shareFactor.getString("status"), rowIndex);
            dataModel.setValue("modifier", shareFactor.getLong("modifier.id"), rowIndex);
            dataModel.setValue("modifytime", shareFactor.getDate("modifytime"), rowIndex);

            // A factor whose business model id is empty still gets its row, but its dimension
            // names are not resolved and an error naming the factor is shown; one notification per
            // such factor.
            if(IDUtils.isNull(bizModelId)){
                rowIndex++;
                getView().showErrorNotification(ResManager.loadKDString("%s分摊因子的数据模型不存在或已被删除，请重新设置有效内容。", "ShareFactorListPlugin_14",
                        "epm-emr-formplugin",new Object[] {shareFactor.getString("name")}));
            }
            else {
                // The beanid values of the dimension sub-entries are passed with the model and
                // business model ids to ShareFactorHelper.getDimFieldsName, whose result fills the
                // dimfieled cell; factors without sub-entries leave that cell blank.
                DynamicObjectCollection dimFields = shareFactor.getDynamicObjectCollection("emr_sharefactor_dimfield");
                if (CollectionUtils.isNotEmpty(dimFields)) {
                    List<Long> dimFieldIds = dimFields.stream().map(d -> d.getLong("beanid")).collect(Collectors.toList());
                    dataModel.setValue("dimfieled", ShareFactorHelper.getDimFieldsName(modelId, bizModelId, dimFieldIds), rowIndex);
                }
                rowIndex++;
            }
        }
        getView().updateView(entryentity);
    }

    // 注册事件监听器
    @Override
    public void registerListener(EventObject e) {
        // Hooks the toolbar clicks to itemClick, both selectors' lookups to beforeF7Select, and
        // grid hyperlinks to hyperLinkClick; without these registrations those handlers would
        // never run.
        this.addItemClickListeners("toolbarap");
        BasedataEdit basedataEdit = this.getControl(model);
        basedataEdit.addBeforeF7SelectListener(this);
        BasedataEdit domainDataEdit = this.getControl(domain);
        domainDataEdit.addBeforeF7SelectListener(this);
        EntryGrid entryGrid = this.getControl(entryentity);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Called when a remembered header value changes. Choosing a model with no remembered domain
     * picks a domain for that model through UserQuerySelectHelper.getRandomDomainId and links it,
     * unless the helper returns 0; a domain change reloads the grid.
     */
    public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
        if (curNode.getControlKey().equals(model)) {
            Long domainid = (Long) bean.get(domain);
            if (domainid == null) {
                long randomDomainId = UserQuerySelectHelper.getRandomDomainId((Long)value);
                if (randomDomainId != 0L) {
                    bean.putLinkValue(domain, randomDomainId);
                }
            }
        }

        if (curNode.getControlKey().equals(domain)) {
            this.refreshEntry();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The model and domain ids are put into params for every button, but only BTN_ADD passes
        // this map on; copy and the row link build their own.
        String itemKey = evt.getItemKey();
        Map<String, Object> params = new HashMap<>();
        params.put(model, getModelId());
        params.put(domain, getCtrlId(domain));

        switch (itemKey) {
            case BTN_ADD:
                // A factor id of 0 tells the edit form to create a new factor; with no copy flag
                // the tab page id ends in "0", so repeated adds reuse one tab.
                params.put(FACTOR_ID, 0L);
                openShareFactorEditForm(params, OperationStatus.ADDNEW);
                break;
            case BTN_REFRESH: //刷新
                //填充数据
                refreshEntry();
                break;
            case BTN_CLOSE: //关闭
                this.getView().close();
                break;
            case BTN_COPY: //复制
                copyFactor();
                break;
            case BTN_ENABLE:
            case BTN_DISABLE:
            case BTN_DELETE:
                // BTN_DELETE also falls into the DISABLE assignment, but the delete path further
                // down never reads statusEnum.
                StatusEnum statusEnum;
                if (itemKey.equals(BTN_ENABLE)) {
                    statusEnum = StatusEnum.ENABLE; //启用
                } else {
                    statusEnum = StatusEnum.DISABLE; //禁用
                }
                EntryGrid grid = this.getControl(entryentity);
                int[] selectRows = grid.getSelectRows();
                // Enable, disable and delete all need at least one selected row; with none, a tip
                // is shown and nothing else happens.
                if (selectRows == null || selectRows.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ShareFactorListPlugin_2",
                            "epm-emr-formplugin", new Object[0]));
                    return;
                }

                //获取到选中的数据
                DynamicObjectCollection entryRowEntity = getModel().getEntryEntity(entryentity);
                // Indexes grid rows by factor id for building failure and log messages;
                // Collectors.toMap requires row ids to be distinct.
                Map<Long,DynamicObject>factorMap=entryRowEntity.stream().collect(Collectors.toMap(e->e.getLong("id"), Function.identity()));
                // Selected row indexes are turned into factor ids through the grid entry
                // collection; a Set means the same id counts once in the success and failure
                // totals.
                Set<Long> selectRowIds = new HashSet<>(selectRows.length);
                for (int selectRow : selectRows) {
                    DynamicObject dynamicObject = entryRowEntity.get(selectRow);
                    selectRowIds.add(dynamicObject.getLong("id"));
                }

                if (BTN_ENABLE.equals(itemKey) || BTN_DISABLE.equals(itemKey)) {
                    // updateFactorStatus receives the selected ids and the target status code and
                    // returns the rules that still reference factors; an empty result means every
                    // selected factor changed status.
                    List<DynamicObject> referenceRules = ShareFactorHelper.updateFactorStatus(new ArrayList<>(selectRowIds), statusEnum.getCode());
                    if (CollectionUtils.isEmpty(referenceRules)) {
                        getView().showSuccessNotification(String.format(ResManager.loadKDString("已%s。", "ShareFactorListPlugin_3",
                                "epm-emr-formplugin", new Object[0]),statusEnum.getDesc()));
                    }
                    else {
                        //根据分摊因子id转map存储
                        Map<Long, List<DynamicObject>> referencedRuleMap = ShareFactorHelper.tranReferencedRuleMap(referenceRules);
                        // Counts are per factor, not per rule: with 5 factors selected and rules
                        // referencing 2 of them, the title reports 5 − 2 = 3 succeeded and 2
                        // failed.
                        String title = ResManager.loadKDString("成功禁用%1$s条数据，失败%2$s条数据。", "ShareFactorListPlugin_15",
                                "epm-emr-formplugin",(new Object[] {selectRowIds.size() - referencedRuleMap.size(), referencedRuleMap.size()}));
                        //获取到成功禁用的分摊因子
                        selectRowIds.removeAll(referencedRuleMap.keySet());
                        StringBuilder sb=new StringBuilder();
                        // Builds one line per failed factor as number_name followed by the
                        // referencing rules joined as "number_name,number_name"; factors not in
                        // the current grid are left out of the detail text.
                        referencedRuleMap.forEach((factorId,rules)->{
                            //拼接失败原因
                            DynamicObject factor=factorMap.get(factorId);
                            if(factor!=null){
                                String ruleNames=rules.stream().map(r->r.getString("number")+"_"+r.getString("name")).collect(Collectors.joining(","));
                                sb.append(ResManager.loadKDString("%1$s_%2$s：被分摊规则“%3$s”引用，禁用失败。", "ShareFactorListPlugin_16",
                                        "epm-emr-formplugin",(new Object[] {factor.getString("number"), factor.getString("name"), ruleNames})));
                                sb.append("\n");
                            }
                        });

                        getView().showMessage(title, sb.toString(), MessageTypes.Commit);
                    }

                    // Log entries are written only when at least one factor changed; numbers come
                    // from the grid map, and ids missing from it are skipped.
                    if (CollectionUtils.isNotEmpty(selectRowIds)) {
                        String factorNumbers = selectRowIds.stream().map(updateFactorId->{
                            DynamicObject factor = factorMap.get(updateFactorId);
                            if (factor == null){
                                return null;
                            }
                            return factor.getString("number");
                        }).filter(Objects::nonNull).collect(Collectors.joining(","));
                        if(itemKey.equals(BTN_ENABLE)) {
                            writeLog(OperationTypeEnum.ENABLE, OperationMsgUtil.getEnableSucWithNumber(factorNumbers));
                        } else {
                            writeLog(OperationTypeEnum.DISABLE, OperationMsgUtil.getDisableSucWithNumber(factorNumbers));
                        }
                    }
                    // The grid is reloaded so status columns show the new values; the return keeps
                    // the enable/disable path from reaching the delete confirmation.
                    refreshEntry();
                    return;
                }

                // Ids are serialized to the page cache because the confirmation result arrives
                // later in confirmCallBack, which reads them back from there.
                getPageCache().put(DELETE_FACTOR_ID, JSONUtils.toString(selectRowIds));
                getView().showConfirm(ResManager.loadKDString("是否确认删除分摊因子？", "ShareFactorListPlugin_5",
                                        "epm-emr-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_DELETE, this));
                break;
            case BTN_EXPORT:
                doExport();
                break;
            case BTN_IMPORT:
                doImport();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Callback id BTN_DELETE matches the ConfirmCallBackListener created in itemClick; any
        // other id is ignored, and only a Yes result performs the delete.
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case BTN_DELETE:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryentity);
                    // The factor map is rebuilt from the grid as it stands when the dialog closes,
                    // so it is used only to look up numbers and names for messages.
                    Map<Long, DynamicObject> factorMap = entryEntity.stream().collect(Collectors.toMap(e -> e.getLong("id"), Function.identity()));
                    //获取选中的分摊因子id
                    String deleteFactorIdStr = getPageCache().get(DELETE_FACTOR_ID);
                    List<Long> deleteFactorIds = JSONUtils.parseArray(deleteFactorIdStr, Long.class);
                    if (CollectionUtils.isNotEmpty(deleteFactorIds)) {
                        // deleteShareFactor returns rules referencing factors that could not be
                        // deleted; an empty list means all requested factors were removed.
                        List<DynamicObject> referenceRules = ShareFactorHelper.deleteShareFactor(new ArrayList<>(deleteFactorIds));
                        if (CollectionUtils.isEmpty(referenceRules)) {
                            getView().showSuccessNotification(ResManager.loadKDString("成功删除分摊因子。", "ShareFactorListPlugin_7",
                                    "epm-emr-formplugin", new Object[0]));
                        } else {
                            //根据分摊因子id转map存储
                            Map<Long, List<DynamicObject>> failFactorIdMap = ShareFactorHelper.tranReferencedRuleMap(referenceRules);
                            //组装有哪些规则引用的分摊因子
                            String title = ResManager.loadKDString("成功删除%1$s条数据，失败%2$s条数据。", "ShareFactorListPlugin_17",
                                    "epm-emr-formplugin", new Object[]{deleteFactorIds.size() - failFactorIdMap.size(), failFactorIdMap.size()});

                            //获取到成功的分摊因子
                            deleteFactorIds.removeAll(failFactorIdMap.keySet());
                            StringBuilder detailInfo = new StringBuilder();
                            failFactorIdMap.forEach((failFactorId, rules) -> {
                                //拼接失败原因
                                DynamicObject factor = factorMap.get(failFactorId);
                                // A failed factor is listed only if it is still in the grid map
                                // and has at least one referencing rule, so the detail may have
                                // fewer lines than the failure count.
                                if (factor != null && CollectionUtils.isNotEmpty(rules)) {
                                    String ruleNames = rules.stream().map(r -> r.getString("number") + "_" + r.getString("name")).collect(Collectors.joining(","));
                                    detailInfo.append(ResManager.loadKDString("%1$s_%2$s：被分摊规则“%3$s”引用，删除失败。", "ShareFactorListPlugin_18",
                                            "epm-emr-formplugin", new Object[]{factor.getString("number"), factor.getString("name"), ruleNames}));
                                    detailInfo.append("\n");
                                }
                            });
                            getView().showMessage(title, detailInfo.toString(), MessageTypes.Commit);
                        }

                        // Only successfully deleted ids remain at this point, and only their
                        // numbers are logged.
                        if (CollectionUtils.isNotEmpty(deleteFactorIds)) {
                            String deleteFactorNumbers = deleteFactorIds.stream().map(deleteFactorId -> {
                                DynamicObject factor = factorMap.get(deleteFactorId);
                                if (factor == null) {
                                    return null;
                                }
                                return factor.getString("number");
                            }).filter(Objects::nonNull).collect(Collectors.joining(","));
                            writeLog(OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(deleteFactorNumbers));
                        }
                    }
                    // Reload runs after a confirmed delete whether or not anything was deleted;
                    // choosing Cancel leaves the grid untouched.
                    refreshEntry();
                }
                break;
            default:
                break;
        }
    }


    /**
     * 复制分摊因子
     */
    private void copyFactor() {
        EntryGrid grid = this.getControl(entryentity);
        int[] rowIndex = grid.getSelectRows();
        // Copy works on exactly one row: zero or several selected rows show a tip and stop.
        if (rowIndex == null || rowIndex.length != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ShareFactorListPlugin_4",
                    "epm-emr-formplugin", new Object[0]));
            return;
        }

        // The source factor's id goes into FACTOR_ID and COPY_FLAG is set, and the form opens in
        // ADDNEW status, so the edit form receives both the source id and the copy flag.
        Long shareFactorId = (Long)getModel().getValue("id", rowIndex[0]);
        Map<String, Object> params = new HashMap<>();
        params.put(model, getModelId());
        params.put(domain, getCtrlId(domain));
        params.put(FACTOR_ID, shareFactorId);
        params.put(COPY_FLAG, "true");
        openShareFactorEditForm(params, OperationStatus.ADDNEW);
    }

    //打开分摊因子编辑表单
    private void openShareFactorEditForm(Map<String, Object> params, OperationStatus status){
        // The close callback's action id equals the edit form id, which closedCallBack matches to
        // reload the grid after the form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "emr_sharefactor_edit");
        showForm("emr_sharefactor_edit", params, closeCallBack, ShowType.MainNewTabPage, status);
    }

    private void showForm(String formId, Map<String, Object> params, final CloseCallBack closeCallBack, ShowType showType, OperationStatus status) {
        // Page id is this page's id, then the factor id, then "copy_flag" when copying; e.g. page
        // "P" and factor 123 give "P123" for edit and "P123copy_flag" for copy, while add gives
        // "P0". The same key always maps to the same tab.
        String pageId = this.getView().getPageId() + params.get(FACTOR_ID)
                + (Boolean.parseBoolean((String) params.get(COPY_FLAG)) ? COPY_FLAG : "");
        FormShowParameter param = new FormShowParameter();
        IFormView view = this.getView();
        IFormView mainPageView = view.getMainView();
        // If the main view already holds a page with that id, it is activated and the action sent
        // to the client instead of opening a second tab for the same factor.
        if (!ObjectUtils.isEmpty(mainPageView) && !ObjectUtils.isEmpty(mainPageView.getView(pageId))) {
            IFormView childView = mainPageView.getView(pageId);
            childView.activate();
            view.sendFormAction(childView);
        } else {
            param.getOpenStyle().setShowType(showType);
            // Only main-tab pages get the extra open style from OpenStyleUtil, built with this
            // page's view and app id.
            if (ShowType.MainNewTabPage == showType) {
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(param, view, this.getBizAppId());
            }

            param.setStatus(status);
            param.setFormId(formId);
            param.setPageId(pageId);
            // Custom parameters and close callback are attached only when present, so showForm
            // also works with an empty map or a null callback.
            if (!params.isEmpty()) {
                param.setCustomParams(params);
            }

            if (closeCallBack != null) {
                param.setCloseCallBack(closeCallBack);
            }
            this.getView().showForm(param);
        }
    }


    /**
     * Returns the selected base data object of a header field, or null when nothing is selected.
     */
    private DynamicObject getCtrl(String ctl) {
        return (DynamicObject)this.getModel().getValue(ctl);
    }

    /**
     * Maps an unset selector to 0 rather than null so callers can compare against 0L directly.
     */
    private Long getCtrlId(String ctl) {
        DynamicObject obj = getCtrl(ctl);
        return obj != null ? obj.getLong("id") : 0L;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Any lookup other than the model itself is cancelled with an error while no model is
        // chosen, since the domain list depends on the model.
        super.beforeF7Select(event);
        String keyName = event.getProperty().getName();

        if(!model.equals(keyName) && 0L == this.getModelId() ) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“体系”。",
                    "ShareFactorListPlugin_0", "epm-emr-formplugin", new Object[0]));
            event.setCancel(true);
        }
        switch (keyName) {
            case domain:
                // Limits the domain lookup to domains of the currently selected model.
                event.addCustomQFilter(new QFilter("model", "=", getModelId()));
                break;
            default:
                break;

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch(key) {
            case model:
            case domain:
                // Clearing model or domain is undone: the old value is written back inside
                // beginInit/endInit so the restore does not trigger this handler again.
                Object newValue =  e.getChangeSet()[0].getNewValue();
                Object oldValue =  e.getChangeSet()[0].getOldValue();
                if (null == newValue) {
                    this.getModel().beginInit();
                    this.getModel().setValue(key, oldValue);
                    this.getModel().endInit();
                    return;
                }
                // After a real change the domain field is redrawn on the client; the grid itself
                // is reloaded through afterChangeUserMemoryKey.
                this.getView().updateView(domain);
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the number column acts as a link; other hyperlink fields are ignored.
        String key = evt.getFieldName();
        switch (key) {
            case "number":
                EntryGrid grid = (EntryGrid)evt.getSource();
                int rowIndex = evt.getRowIndex();
                // The clicked grid row is taken from the event, and its factor opens in
                // EDIT status.
                Long shareFactorId = (Long) getModel().getValue("id", rowIndex);
                // Edit opens without COPY_FLAG, so its tab page id is the page id plus the factor
                // id and a second click on the same number reactivates that tab.
                Map<String, Object> params = new HashMap<>();
                params.put(model, getModelId());
                params.put(domain, getCtrlId(domain));
                params.put(FACTOR_ID, shareFactorId);
                openShareFactorEditForm(params, OperationStatus.EDIT);
                break;
            default:
                break;
        }
    }

    // 关闭回调函数
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 获取操作ID
        String actionId = closedCallBackEvent.getActionId();
        // The action id identifies which child form closed: the edit form always reloads the grid,
        // the import dialog reloads after optionally logging its result.
        switch (actionId) {
            case "emr_sharefactor_edit":
                refreshEntry();
                break;
            case BTN_IMPORT:
                Object returnData = closedCallBackEvent.getReturnData();
                // The import form's return data is logged only when it is a non-empty string; any
                // other return value still reloads the grid but writes no log.
                if (returnData instanceof String && StringUtils.isNotEmpty((String) returnData)) {
                    writeLog(OperationTypeEnum.IMPORT, OperationMsgUtil.getImportSucWithNumber((String) returnData));
                }
                refreshEntry(); // 刷新条目
                break;
            default:
                break;
        }
    }

    /**
     * 导出分摊因子
     */
    private void doExport() {
        // Export needs at least one selected row; selected row indexes are turned into factor ids
        // through the grid entry.
        EntryGrid grid = this.getControl(entryentity);
        int[] selectRows = grid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ShareFactorListPlugin_2",
                    "epm-emr-formplugin", new Object[0]));
            return;
        }
        // 获取选中数据ID
        DynamicObjectCollection entryRowEntity = getModel().getEntryEntity(entryentity);
        Set<Long> selectedIds = new HashSet<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entryRowEntity.get(selectRow);
            selectedIds.add(dynamicObject.getLong("id"));
        }

        try {
            ShareFactorExportService exportService = new ShareFactorExportService();
            // The export service builds one string for the given ids; an empty result shows a tip
            // and produces no file or log entry.
            String exportData = exportService.export(selectedIds);
            if (StringUtils.isEmpty(exportData)) {
                getView().showTipNotification(ResManager.loadKDString("导出数据为空。", "ShareFactorListPlugin_19",
                        "epm-emr-formplugin", new Object[0]));
                return;
            }

            // 生成文件名
            String fileName = exportService.getExportFileName(selectedIds);
            // The text is encoded as UTF-8, stored in the temporary file cache with a timeout of
            // 3600, and the returned URL is passed to DownFileUtil with the model id, app id and
            // list form id before the client receives a download action for it.
            byte[] bytes = exportData.getBytes(StandardCharsets.UTF_8);
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String fileUrl = tempFileCache.saveAsUrl(fileName, bytes, 3600);
            DownFileUtil.authorizedDownLoadFileUrl(fileUrl, this.getModelId(), this.getBizAppId(), "emr_sharefactor_list", "5U7D3OSBGEGS");
            ((IClientViewProxy)getView().getService(IClientViewProxy.class)).addAction("download", fileUrl);
            getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "ShareFactorListPlugin_20",
                    "epm-emr-formplugin", new Object[0]));

            // Exported numbers are looked up by scanning the grid rows for each id, then joined
            // with commas for the operation log.
            String exportNumbers = selectedIds.stream().map(id -> {
                DynamicObject dy = entryRowEntity.stream().filter(r -> r.getLong("id") == id).findFirst().orElse(null);
                return dy != null ? dy.getString("number") : null;
            }).filter(Objects::nonNull).collect(Collectors.joining(","));
            writeLog(OperationTypeEnum.EXPORT, OperationMsgUtil.getExportSucWithNumber(exportNumbers));
        } catch (Exception e) {
            LOG.error("分摊因子导出失败", e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("导出失败：%s", "ShareFactorListPlugin_21",
                    "epm-emr-formplugin", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 导入分摊因子
     */
    private void doImport() {
        // 检查基础参数
        if (!checkParams()) {
            // Import needs both model and domain; checkParams has already shown the matching tip
            // when it returns false.
            return;
        }

        // The import dialog opens modally and receives the model and domain ids as custom
        // parameters.
        FormShowParameter importParam = new FormShowParameter();
        importParam.setFormId("emr_sharefactor_import");
        importParam.getOpenStyle().setShowType(ShowType.Modal);

        importParam.setCustomParam("modelId", this.getModelId());
        importParam.setCustomParam("domainId", this.getCtrlId(domain));

        // Action id BTN_IMPORT routes the dialog's close event to the import branch of
        // closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_IMPORT);
        importParam.setCloseCallBack(closeCallBack);
        this.getView().showForm(importParam);
    }
}
