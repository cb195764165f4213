/*
 * Maintains exchange rates: a tree lists the rate schemes for the selected model and domain, a
 * filter area is built at run time from the focused scheme's layout, and an entry grid shows the
 * rates that match the focused scheme and those filter members. The page cache holds the shared
 * state between events. It keeps the focused scheme id and the one before it, the "is_modify"
 * dirty flag, one-shot markers that decide which tree node gets focus, and newly picked filter
 * members waiting for a confirm answer. Grid edits set the dirty flag. Refresh, close, scheme
 * switches and filter changes check that flag and go through confirmCallBack, which can save with
 * actionSave before reloading. Loading and saving rows go through a manager created lazily over
 * the data model and page cache, and each member F7 is limited to leaf members of the dimension
 * resolved for its field.
 */
package kd.epm.emr.formplugin.exchangerate;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.exchangerate.ExchangeRateExcelExportHelper;
import kd.epm.emr.business.exchangerate.ExchangeRateHelper;
import kd.epm.emr.business.exchangerate.ExchangeRateLayOutPageVo;
import kd.epm.emr.business.exchangerate.ExchangeRateParamEnum;
import kd.epm.emr.business.exchangerate.ExchangeRateService;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.NoParentDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.tree.TreeSearchHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.epbs.formplugin.treelist.AbstractTreeListF7Plugin;

public class ExchangeRateMaintainPlugin extends AbstractTreeListF7Plugin implements SearchEnterListener, DynamicPage {

    /**
     * Set only by getManager; stays null until the first call.
     */
    private ExchangeRateMaintainPluginManager manager;

    /**
     * Creates the manager on first use from the current data model and page cache, so every later
     * call in this plugin instance shares one manager and its view of the cache.
     */
    public ExchangeRateMaintainPluginManager getManager() {
        if (manager == null) {
            manager = new ExchangeRateMaintainPluginManager(getModel(), getPageCache());
        }
        return manager;
    }

    /**
     * Limits the F7 fields kept in the user's memory to those from userMemoryFields, so only the
     * domain choice is remembered. A null bean from the parent is returned unchanged.
     */
    @Override
    public UserMemoryBean initUserMemoryBean() {
        UserMemoryBean bean = super.initUserMemoryBean();
        if (bean != null) {
            bean.getProp().setF7Fields(userMemoryFields());
        }
        return bean;
    }

    /**
     * Protected so a subclass can remember other fields. The list returned here is immutable.
     */
    protected List<String> userMemoryFields() {
        return Collections.singletonList("domain");
    }

    /**
     * The "cache_isinit" marker lasts for the whole setup, so afterChangeUserMemoryKey does not
     * rebuild the tree while the domain is filled in. It is removed only after initTree has run.
     * Model and domain ids are cached as strings, and an unset field is cached as "0" because
     * getCtrlId returns 0.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        getPageCache().put("cache_isinit", "true");
        setDefaultModel();
        getPageCache().put("model", String.valueOf(getCtrlId("model")));
        getPageCache().put("domain", String.valueOf(getCtrlId("domain")));
        initTree();
        getPageCache().remove("cache_isinit");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap_entryentity");
        addItemClickListeners("toolbarap");
        addClickListeners("searchbefore", "searchnext");
        addClickListeners("entry_source", "entry_target", "btnadd", "btnedit", "btndel");
        // Each dimension key named in the manager's DIM_KEY gets a click listener as well.
        addClickListeners(ExchangeRateMaintainPluginManager.DIM_KEY.toArray(new String[0]));
        // Header filters and their grid counterparts ("entry_" prefix) share one F7 listener, and
        // beforeF7Select tells them apart by property name.
        addF7SelectListener(this, "model", "domain", "year", "period", "entry_year", "entry_period", "entry_source", "entry_target", "source", "target");
        // The search box is optional on the form, so its enter listener is added only when the
        // control exists.
        Search search = this.getControl("entitysearchap");
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        EntryGrid entryGrid = getView().getControl("entryentity");
        // The selected grid rows are read once here, before the switch, and used by the delete and
        // export items.
        int[] selectRows = entryGrid.getSelectRows();
        switch (itemKey) {
            case "btn_refresh":
                // With pending edits, the refresh waits for the "refresh_confirm" answer in
                // confirmCallBack. Without edits, the tree and grid are rebuilt at once.
                if (isModify()) {
                    getView().showConfirm(ResManager.loadKDString("\u68c0\u6d4b\u5230\u60a8\u6709\u66f4\u6539\u6c47\u7387\u6570\u636e\uff0c\u662f\u5426\u4fdd\u5b58\u540e\u5237\u65b0\uff1f\u82e5\u4e0d\u4fdd\u5b58\uff0c\u5c06\u4e22\u5931\u8fd9\u4e9b\u66f4\u6539\u3002", "ExchangeRateMaintainPlugin_1", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refresh_confirm", this));
                } else {
                    initTree();
                    refreshEntryEntity();
                }
                break;
            case "bar_addrow":
                // A row is added only when model, domain and every layout filter field have a
                // value. Otherwise checkAllDimNotNull shows a tip and empties the grid.
                if (checkAllDimNotNull()) {
                    setModify(true);
                    getModel().createNewEntryRow("entryentity");
                }
                break;
            case "bar_delrow":
                if (selectRows.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u64cd\u4f5c\u6570\u636e\u884c\u3002", "ExchangeRateMaintainPlugin_2", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                // The flag is set before deleting so that a later refresh, close or switch asks
                // whether to save.
                setModify(true);
                deleteRows(selectRows);
                break;
            case "save":
                // When validation fails, actionSave throws KDBizException, so the grid is not
                // reloaded and the edits stay. After a good save, the reload also clears the dirty
                // flag.
                if (checkAllDimNotNull()) {
                    actionSave();
                    refreshEntryEntity();
                }
                break;
            case "btn_close":
                // Closing with pending edits happens only in the "close_confirm" handler, and only
                // when the answer is Yes.
                if (isModify()) {
                    getView().showConfirm(ResManager.loadKDString("\u68c0\u6d4b\u5230\u60a8\u6709\u66f4\u6539\u6c47\u7387\u6570\u636e\uff0c\u662f\u5426\u4fdd\u5b58\u540e\u9000\u51fa\uff1f\u82e5\u4e0d\u4fdd\u5b58\uff0c\u5c06\u4e22\u5931\u8fd9\u4e9b\u66f4\u6539\u3002", "ExchangeRateMaintainPlugin_3", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close_confirm", this));
                } else {
                    getView().close();
                }
                break;
            case "export":
            case "import":
                // unsaved changes must be saved before exporting or importing
                if (isModify()) {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u4fdd\u5b58\u6570\u636e\u3002", "ExchangeRateMaintainPlugin_4", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                if ("export".equals(itemKey)) {
                    exportExchangeRate(selectRows);
                } else {
                    importExchangeRate();
                }
                break;
        }
    }

    /**
     * Looks up the focused scheme (the "focusnodeid" cache entry) to get its number for the
     * operation log. It then turns each selected grid index into that row's stored id and passes
     * the ids to the export helper. For example, selecting rows 0 and 3 exports the two records
     * whose ids sit in those rows.
     */
    private void exportExchangeRate(int[] selectRows) {
        Long rateSchemeId = getManager().toLong(getPageCache().get("focusnodeid"));
        if (IDUtils.isNull(rateSchemeId)) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6c47\u7387\u65b9\u6848\u3002", "ExchangeRateMaintainPlugin_5", "epm-emr-formplugin", new Object[0]));
        }
        QFilter schemeIdFilter = new QFilter("id", "=", rateSchemeId);
        DynamicObject rateScheme = QueryServiceHelper.queryOne("emr_exchangeratescheme", "id,number", schemeIdFilter.toArray());
        // A scheme removed since the tree was built gives null, and the export stops with an
        // error.
        if (rateScheme == null) {
            getView().showErrorNotification(ResManager.loadKDString("\u6c47\u7387\u65b9\u6848\u4e0d\u5b58\u5728\u6216\u5df2\u88ab\u5220\u9664\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5\u3002", "ExchangeRateMaintainPlugin_6", "epm-emr-formplugin", new Object[0]));
            return;
        }
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8bb0\u5f55", "ExchangeRateMaintainPlugin_7", "epm-emr-formplugin", new Object[0]));
            return;
        }
        Long[] selectRowsId = new Long[selectRows.length];
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", selectRows[i]);
            selectRowsId[i] = entryRowEntity.getLong("id");
        }
        ExchangeRateExcelExportHelper.downloadExcel(getView(), getModelId(), selectRowsId);
        writeLog(OperationTypeEnum.EXPORT, OperationMsgUtil.getExportSucWithNumber(rateScheme.getString("number")));
    }

    /**
     * When the model changes and no domain is remembered, a random domain of the new model is
     * linked into the memory bean (0 means none was found), and the domain field is redrawn. A
     * domain change outside initialization sets "cache_ischange_modeldomain" so that the tree
     * rebuild skips the old focused node and falls back to the new domain's default scheme.
     */
    public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
        if (curNode.getControlKey().equals("model")) {
            Long domainid = (Long) bean.get("domain");
            if (domainid == null) {
                long randomDomainId = UserQuerySelectHelper.getRandomDomainId((Long) value);
                if (randomDomainId != 0) {
                    bean.putLinkValue("domain", randomDomainId);
                }
            }
            getView().updateView("domain");
        } else if (curNode.getControlKey().equals("domain") && !Boolean.parseBoolean(getPageCache().get("cache_isinit"))) {
            getPageCache().put("cache_ischange_modeldomain", "true");
            initTree();
        }
    }

    /**
     * Chooses the tree focus in this order: an explicit "cache_focusschemeid", set after a scheme
     * is added; then the currently focused node, unless model or domain just changed; then the
     * default scheme of the model and domain; otherwise "0". The root node "#" counts as no focus.
     */
    @Override
    protected DynamicTreeContext getDynamicTreeContext() {
        Long modelId = getModelId();
        Long domainId = getCtrlId("domain");
        String focusTreeId = getPageCache().get("cache_focusschemeid");
        if (StringUtils.isEmpty(focusTreeId)) {
            Map<String, Object> focusNode = Boolean.parseBoolean(getPageCache().get("cache_ischange_modeldomain")) ? null : getFocusCategoryNode();
            if (focusNode == null || "#".equals(focusNode.get("id"))) {
                // A missing model or domain reads as id 0 through getCtrlId, and then no default
                // scheme is looked up.
                if ((IDUtils.isNull(modelId)) || (IDUtils.isNull(domainId))) {
                    focusTreeId = "0";
                } else {
                    // fall back to the default scheme of the model and domain
                    DynamicObject defaultScheme = ExchangeRateService.queryDefaultScheme(modelId, domainId);
                    focusTreeId = (defaultScheme == null) ? "0" : defaultScheme.getString("id");
                }
            } else {
                focusTreeId = focusNode.get("id").toString();
            }
        }
        DynamicTreeContext context = new DynamicTreeContext("emr_exchangeratescheme");
        context.setFocusTreeId(focusTreeId);
        // Only schemes of the current model and domain are listed. The order set here is replaced
        // by getTreeBuilder's create-time order.
        QFilter qFilter = new QFilter("model", "=", modelId).and(new QFilter("domain", "=", domainId));
        context.setqFilters(qFilter.toArray());
        context.setOrderby("sequence,createtime");
        // The display style of the nodes comes from the "showtype" field, and changing that field
        // rebuilds the tree through propertyChanged.
        String showType = getModel().getValue("showtype").toString();
        context.setShowTypeEnum(ShowTypeEnum.getShowTypeByValue(showType));
        // Both markers are one-shot. They are removed after each context build so that they affect
        // only the rebuild that follows the event that set them.
        getPageCache().remove("cache_ischange_modeldomain");
        getPageCache().remove("cache_focusschemeid");
        return context;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // remember the previous scheme so unsaved changes can still be saved to it
        String oldId = getPageCache().get("focusnodeid");
        getPageCache().put("focusnode_oldid", getManager().toLong(oldId) + "");

        // The new id is stored before the prompt. When the "treeNodeClick_save_confirm" answer
        // arrives, "focusnodeid" already names the new scheme, so the save has to use
        // "focusnode_oldid" instead.
        String newId = String.valueOf(evt.getNodeId());
        getPageCache().put("focusnodeid", getManager().toLong(newId) + "");
        if (isModify()) {
            getView().showConfirm(ResManager.loadKDString("\u68c0\u6d4b\u5230\u60a8\u6709\u66f4\u6539\u6c47\u7387\u6570\u636e\uff0c\u662f\u5426\u4fdd\u5b58\u540e\u5207\u6362\u65b9\u6848\uff1f\u82e5\u4e0d\u4fdd\u5b58\uff0c\u5c06\u4e22\u5931\u8fd9\u4e9b\u66f4\u6539\u3002", "ExchangeRateMaintainPlugin_8", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("treeNodeClick_save_confirm", this));
            return;
        }
        // The filter fields depend on the scheme's layout, so the filter area is rebuilt before
        // the rows are reloaded with its values.
        refreshFilterArea();
        refreshEntryEntity();
    }

    private TreeView getTreeView() {
        return (TreeView) this.getControl("treeviewap");
    }

    /**
     * Only id, number and name are loaded for each scheme node. The root is hidden and not
     * selected by default, so focus lands on a scheme node and never on the root.
     */
    protected AbstractTreeBuilder getTreeBuilder(DynamicTreeContext context) {
        context.setSelectFields("id,number,name");
        context.setOrderby("createtime");
        context.addTreeBooleanProp(false, TreePropEnum.TREEVIEW_RootVisible, TreePropEnum.DEFAULT_SELECT_ROOT);
        return new NoParentDynamicTreeBuilder(context);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);

        // The property name is both the field key and the F7 close callback id used later in
        // closedCallBack.
        String keyName = event.getProperty().getName();
        // every field except the model requires a model to be selected first
        if (!"model".equals(keyName) && getModelId() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u201c\u4f53\u7cfb\u201d\u3002", "ExchangeRateMaintainPlugin_9", "epm-emr-formplugin", new Object[0]));
            event.setCancel(true);
        }

        switch (keyName) {
            case "domain":
                // Only domains that belong to the selected model are offered.
                event.addCustomQFilter(new QFilter("model", "=", getModelId()));
                break;
            case "year":
            case "period":
            case "entry_year":
            case "entry_period":
            case "source":
            case "target":
            case "entry_source":
            case "entry_target":
                dealOpenF7(event, keyName);
                break;
            default:
        }
    }

    /**
     * Resolves the dimension for the field: year and period come from the selected domain,
     * currency from the whole model. It then sets up a single-select, leaf-only,
     * permission-checked member selector ordered by long number, with the field's current member
     * preselected. An empty dimension number leaves the event untouched.
     */
    private void dealOpenF7(BeforeF7SelectEvent event, String keyName) {
        long modelId = getModelId();
        String dimNum = keyNameToDimNum(modelId, keyName);
        if (StringUtils.isNotEmpty(dimNum)) {
            MemberF7Parameter f7Param = new EmrMemberF7Parameter(getModelId(), dimNum);
            f7Param.setOrderBy("longnumber");
            f7Param.setShowCustomProperty(false);
            f7Param.setEnableView(true);
            f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
            f7Param.setVerifyPermission(true);
            f7Param.setOnlySelLeaf(true);
            f7Param.setMultiSelect(false);
            f7Param.setSelectId(getSelectDimMemberId(keyName));
            DimensionBean dimension = EmrModelCacheHelper.get(getModelId()).getDimension(dimNum);
            // A "click" source cancels the built-in lookup and opens the member F7, whose result
            // comes back in closedCallBack under the field key. A "getLookUpList" source keeps the
            // built-in drop-down but replaces its filter with the same member filter, so both
            // paths offer the same members.
            if ("click".equals(event.getSourceMethod())) {
                event.setCancel(true);
                // the EC and DC currency members cannot be selected
                if (dimension.getDimType().getDimTypeEnum() == DimTypeEnum.Currency) {
                    f7Param.addCustomCommFilter(new QFilter("number", "not in", Arrays.asList("EC", "DC")));
                }
                NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, keyName));
            } else if ("getLookUpList".equals(event.getSourceMethod())) {
                QFBuilder qfBuilder = f7Param.listFilter();
                if (dimension.getDimType().getDimTypeEnum() == DimTypeEnum.Currency) {
                    qfBuilder.and(new QFilter("number", "not in", Arrays.asList("EC", "DC")));
                }
                ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(qfBuilder.toFilter());
            }
        }
    }

    /**
     * Only the first selected member is used, which matches the single-select F7. Keys starting
     * with "entry_" write to the first selected grid row, and the choice is dropped when no row is
     * selected. Header keys are written only when the control exists, since filter fields are
     * created at run time by createFilterDim.
     */
    private void dealF7Select(String actionId, Object returnData) {
        if (returnData instanceof MultiF7Result) {
            List<EpbsSelectedMember> selectedMemberList = ((MultiF7Result) returnData).getSelectedMemberList();
            if (CollectionUtils.isNotEmpty(selectedMemberList)) {
                Long id = selectedMemberList.get(0).getId();
                if (actionId.startsWith("entry_")) {
                    Integer selectRowIndex = getSelectRowIndex("entryentity");
                    if (selectRowIndex != null) {
                        getModel().setValue(actionId, id, selectRowIndex);
                    }
                } else {
                    Control control = getView().getControl(actionId);
                    if (control != null) {
                        setValue(actionId, id);
                    }
                }
            }
        }
    }

    /**
     * Returns the focused node of the scheme tree as a map, or null when nothing is focused.
     */
    protected Map<String, Object> getFocusCategoryNode() {
        return ((TreeView) getView().getControl("treeviewap")).getTreeState().getFocusNode();
    }

    /**
     * Returns the id of the base-data object selected in a field, or 0 when the field is empty, so
     * callers test for 0 and never for null.
     */
    private Long getCtrlId(String ctl) {
        DynamicObject obj = getCtrl(ctl);
        return obj != null ? obj.getLong("id") : 0L;
    }

    /**
     * Keys in the manager's filterStrSet are read through the plugin's getValue, and all other
     * keys directly from the data model.
     */
    private DynamicObject getCtrl(String ctl) {
        if (ExchangeRateMaintainPluginManager.filterStrSet.contains(ctl)) {
            return (DynamicObject) getValue(ctl);
        }
        return (DynamicObject) getModel().getValue(ctl);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();

        // Every scheme button gets the current model and domain ids, which the edit form receives
        // as custom params.
        Map<String, Object> params = new HashMap<>();
        params.put("model", getCtrlId("model"));
        params.put("domain", getCtrlId("domain"));
        switch (clickKey) {
            case "btnadd":
                // Id 0 tells the edit form that a new scheme is being created, while edit passes
                // the focused scheme id.
                params.put("id", 0L);
                openEditForm(params, OperationStatus.ADDNEW);
                break;
            case "btnedit":
                params.put("id", getManager().toLong(getPageCache().get("focusnodeid")));
                openEditForm(params, OperationStatus.EDIT);
                break;
            case "btndel":
                Long rateSchemeId = getManager().toLong(getPageCache().get("focusnodeid"));
                // The focused id reads as 0 when no scheme node was clicked. The actual delete
                // waits for the "btndel" confirm answer.
                if (rateSchemeId == 0) {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6c47\u7387\u65b9\u6848\u3002", "ExchangeRateMaintainPlugin_5", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                getView().showConfirm(ResManager.loadKDString("\u662f\u5426\u786e\u8ba4\u5220\u9664\u6c47\u7387\u65b9\u6848\uff1f", "ExchangeRateMaintainPlugin_10", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btndel", this));
                break;
            case "searchbefore":
            case "searchnext":
                // "searchnext" searches down the tree, and "searchbefore" searches up.
                searchTree("searchnext".equals(clickKey));
                break;
        }
    }

    private void openEditForm(Map<String, Object> params, OperationStatus status) {
        // The callback id equals the form id, so closedCallBack recognises the edit form's return
        // under "emr_exchangerateplan_edit".
        CloseCallBack closeCallBack = new CloseCallBack(this, "emr_exchangerateplan_edit");
        showForm("emr_exchangerateplan_edit", params, closeCallBack, ShowType.Modal, status);
    }

    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, OperationStatus status) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setStatus(status);
        param.setFormId(formId);
        // ADDNEW gets one caption, and any other status gets the other caption.
        param.setCaption(OperationStatus.ADDNEW.equals(status) ? ResManager.loadKDString("\u65b0\u589e\u6c47\u7387\u65b9\u6848", "ExchangeRateMaintainPlugin_11", "epm-emr-formplugin", new Object[0]) : ResManager.loadKDString("\u4fee\u6539\u6c47\u7387\u65b9\u6848", "ExchangeRateMaintainPlugin_12", "epm-emr-formplugin", new Object[0]));
        // Custom params are attached only when there are some, and a null callback is skipped.
        if (!params.isEmpty()) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    /**
     * The dirty flag lives in the page cache as a string. A missing entry parses as false, so a
     * fresh page counts as unchanged.
     */
    private Boolean isModify() {
        return Boolean.parseBoolean(getPageCache().get("is_modify"));
    }

    private void setModify(boolean isModify) {
        getPageCache().put("is_modify", String.valueOf(isModify));
    }

    /**
     * Reloads the grid only when all required filters have values, otherwise checkAllDimNotNull
     * warns and empties the grid. The dirty flag is cleared in both cases, so any unsaved edits
     * stop counting as changes after a refresh.
     */
    private void refreshEntryEntity() {
        if (checkAllDimNotNull()) {
            getManager().refreshEntryEntity(getView(), getFilterMap());
        }
        setModify(false);
    }

    private void updateEntry() {
        getView().updateView("entryentity");
    }

    /**
     * Model is checked before domain, so only the first missing one is reported. The grid is
     * emptied in both cases so that no rows remain for a missing selection.
     */
    private boolean checkParamsNotNull() {
        if (null == getModel().getValue("model")) {
            getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u201c\u4f53\u7cfb\u201d\u3002", "ExchangeRateMaintainPlugin_9", "epm-emr-formplugin", new Object[0]));
            getModel().deleteEntryData("entryentity");
            return false;
        }
        if (null == getModel().getValue("domain")) {
            getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u201c\u4e1a\u52a1\u6a21\u578b\u201d\u3002", "ExchangeRateMaintainPlugin_13", "epm-emr-formplugin", new Object[0]));
            getModel().deleteEntryData("entryentity");
            return false;
        }
        return true;
    }

    /**
     * After model and domain, every filter field of the current scheme layout must hold a member
     * with a nonzero id. The LinkedHashSet keeps layout order, so the tip names the first missing
     * field in that order, and the grid is emptied.
     */
    private boolean checkAllDimNotNull() {
        if (checkParamsNotNull()) {
            ExchangeRateLayOutPageVo exchangeRateLayOutPageVo = getManager().getExchangeRateLayOutPageVo();
            LinkedHashSet<String> filterFields = exchangeRateLayOutPageVo.getFilterFields();
            for (String filterField : filterFields) {
                DynamicObject dynamicObject = (DynamicObject) getValue(filterField);
                if (dynamicObject == null || IDUtils.isNull(dynamicObject.getLong("id"))) {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u201c%s\u201d\u3002", "ExchangeRateMaintainPlugin_14", "epm-emr-formplugin", new Object[]{ExchangeRateParamEnum .getNameByCode(filterField)}));
                    getModel().deleteEntryData("entryentity");
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the shared "epbs_import" form as a modal. It passes model, domain, the current filter
     * values and the focused scheme's id and number, and adds ExchangeRateImportBasePlugin as a
     * custom plugin. When that form closes, the "member_import" callback reloads the grid.
     */
    private void importExchangeRate() {
        if (checkAllDimNotNull()) {
            Long rateSchemeId = getManager().toLong(getPageCache().get("focusnodeid"));
            if (IDUtils.isNull(rateSchemeId)) {
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6c47\u7387\u65b9\u6848\u3002", "ExchangeRateMaintainPlugin_5", "epm-emr-formplugin", new Object[0]));
            }
            QFilter schemeIdFilter = new QFilter("id", "=", rateSchemeId);
            // The scheme number is needed for the import form, and a scheme deleted since the tree
            // was built stops the import.
            DynamicObject rateScheme = QueryServiceHelper.queryOne("emr_exchangeratescheme", "id,number", schemeIdFilter.toArray());
            if (rateScheme == null) {
                getView().showErrorNotification(ResManager.loadKDString("\u6c47\u7387\u65b9\u6848\u4e0d\u5b58\u5728\u6216\u5df2\u88ab\u5220\u9664\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5\u3002", "ExchangeRateMaintainPlugin_6", "epm-emr-formplugin", new Object[0]));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(getMetaDataEntity(getView(), "epbs_import"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("modelId", getModelId());
            showParameter.setCustomParam("domainId", getCtrlId("domain"));
            showParameter.setCustomParam("filterMap", getFilterMap());
            showParameter.setCustomParam("rateSchemeId", rateSchemeId);
            showParameter.setCustomParam("rateSchemeNumber", rateScheme.getString("number"));
            showParameter.setCaption(ResManager.loadKDString("\u6c47\u7387\u5bfc\u5165", "ExchangeRateMaintainPlugin_18", "epm-emr-formplugin", new Object[0]));
            FormConfig formConfig = FormMetadataCache.getFormConfig(getMetaDataEntity(getView(), "epbs_import"));
            showParameter.setFormConfig(formConfig);
            // the import form is driven by the exchange rate import plugin
            String pluginClassName = ExchangeRateImportBasePlugin.class.getName();
            if (StringUtils.isNotEmpty(pluginClassName)) {
                showParameter.addCustPlugin(pluginClassName);
                CloseCallBack callBack = new CloseCallBack(getPlugin(), "member_import");
                showParameter.setCloseCallBack(callBack);
                getView().showForm(showParameter);

            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        String controlKey = null;
        switch (callBackId) {
            // On Yes the edits are saved first. The grid is reloaded whatever the answer, and a
            // Cancel answer drops the edits.
            case "refresh_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    actionSave();
                }
                refreshEntryEntity();
                break;
            // The page closes only on Yes, and on Cancel it stays open with its edits.
            case "close_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    actionSave();
                    getView().close();
                }
                break;
            case "treeNodeClick_save_confirm":
                // On Yes the rows are saved into the previous scheme from "focusnode_oldid".
                // Either way, the filter area and grid then switch to the newly focused scheme.
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    actionSave("scheme", getManager().toLong(getPageCache().get("focusnode_oldid")));
                }
                refreshFilterArea();
                refreshEntryEntity();
                break;
            case "btndel":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    Long rateSchemeId = getManager().toLong(getPageCache().get("focusnodeid"));
                    deleteRateScheme(rateSchemeId);
                }
                break;
            // These ids come from propertyChanged when a header filter changes with pending edits,
            // and the inner switch maps each one back to its field key. The previous member id
            // arrives as the prompt's custom value, so a Yes saves the rows under the old filter
            // member.
            case "chang_year":
            case "chang_period":
            case "chang_source":
            case "chang_target":
                switch (callBackId) {
                    case "chang_year":
                        controlKey = "year";
                        break;
                    case "chang_period":
                        controlKey = "period";
                        break;
                    case "chang_source":
                        controlKey = "source";
                        break;
                    case "chang_target":
                        controlKey = "target";
                        break;
                }

                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    Long oldId = getManager().toLong(evt.getCustomVaule());
                    actionSave(controlKey, oldId);
                }
                // apply the newly selected member that was cached on change
                Long memId = LongUtil.toLong(getPageCache().get(controlKey));
                Control control = getView().getControl(controlKey);
                if (control != null) {
                    setValue(controlKey, memId);
                }
                // The member is stored in user memory linked to the domain entry and then saved,
                // which is where createFilterDim reads it back when the filter area is rebuilt.
                UserMemoryBean userMemoryBean = getUserMemoryBean();
                userMemoryBean.putLinkValue(controlKey, memId, "domain");
                UserQuerySelectHelper.saveAndCache(userMemoryBean, getPageCache());
                refreshEntryEntity();
                break;
        }

    }

    /**
     * Saves into the focused scheme under the current filter values. Validation errors throw
     * KDBizException.
     */
    private void actionSave() {
        actionSave(null, null);
    }

    /**
     * With "scheme", oldId is the scheme to save into and its layout is used. With a key from
     * filterStrSet, oldId replaces that filter's current value. For example, after period changes
     * from member 101 to 102 with edits pending, actionSave("period", 101) validates and saves the
     * rows under period 101.
     */
    private void actionSave(String changeControl, Long oldId) {
        DynamicObjectCollection nowRateColl = getModel().getEntryEntity("entryentity");
        Long rateSchemeId = "scheme".equals(changeControl) ? oldId : getManager().toLong(getPageCache().get("focusnodeid"));
        ExchangeRateLayOutPageVo exchangeRateLayOutPageVo = getManager().getExchangeRateLayOutPageVo(rateSchemeId);
        Map<String, Long> filterMap = getFilterMap(exchangeRateLayOutPageVo);
        // save under the filter value that was active before the change
        if (StringUtils.isNotEmpty(changeControl) && ExchangeRateMaintainPluginManager.filterStrSet.contains(changeControl)) {
            filterMap.put(changeControl, oldId);
        }
        String msg = ExchangeRateHelper.checkBeforeSave(nowRateColl, filterMap, exchangeRateLayOutPageVo.getListFields());
        if (StringUtils.isNotBlank(msg)) {
            // A plain save throws, which aborts the caller's later steps. A save triggered by a
            // pending switch only shows the message, so the switch still goes ahead.
            if (StringUtils.isBlank(changeControl)) {
                throw new KDBizException(msg);
            } else {
                getView().showErrorNotification(msg);
            }
            return;
        }
        // The scheme is read again just before saving, both for its number in the log and to stop
        // if it was deleted in the meantime.
        QFilter schemeIdFilter = new QFilter("id", "=", rateSchemeId);
        DynamicObject rateScheme = QueryServiceHelper.queryOne("emr_exchangeratescheme", "id,number", schemeIdFilter.toArray());
        if (rateScheme == null) {
            getView().showErrorNotification(ResManager.loadKDString("\u6c47\u7387\u65b9\u6848\u4e0d\u5b58\u5728\u6216\u5df2\u88ab\u5220\u9664\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5\u3002", "ExchangeRateMaintainPlugin_6", "epm-emr-formplugin", new Object[0]));
            return;
        }
        // The dirty flag is cleared only after the manager has saved and the log is written.
        getManager().doSaveScheme(nowRateColl, rateSchemeId, filterMap, exchangeRateLayOutPageVo);
        writeLog(OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(rateScheme.getString("number")));
        getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "ExchangeRateMaintainPlugin_15", "epm-emr-formplugin", new Object[0]));
        setModify(false);
    }

    /**
     * Gathers the selected indexes whose rows exist into a set, which also drops duplicates, and
     * removes them in a single call. The grid is redrawn afterwards even when nothing was removed.
     */
    private void deleteRows(int[] selectRows) {
        Set<Integer> deleteIds = new HashSet<>(16);
        for (int i = selectRows.length - 1; i >= 0; i--) {
            DynamicObject row = getModel().getEntryRowEntity("entryentity", selectRows[i]);
            if (row != null) {
                deleteIds.add(selectRows[i]);
            }
        }
        if (!deleteIds.isEmpty()) {
            getModel().deleteEntryRows("entryentity", deleteIds.stream().mapToInt(Integer::intValue).toArray());
        }
        updateEntry();
    }

    /**
     * Gives the member preselected in the F7, or 0 when the field is empty.
     */
    private Long getSelectDimMemberId(String f7Key) {
        DynamicObject dynamicObject = (DynamicObject) getValue(f7Key);
        if (dynamicObject == null) {
            return 0L;
        }
        return dynamicObject.getLong("id");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read. For a grid field it describes the edited
        // row.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (key) {
            case "model":
            case "domain": // an emptied model or domain is reverted to its previous value
                // An emptied model or domain is put back inside beginInit/endInit, so restoring it
                // does not raise this handler again.
                if (Objects.isNull(newValue)) {
                    getModel().beginInit();
                    getModel().setValue(key, oldValue);
                    getModel().endInit();
                }
                getView().updateView("domain");
                break;
            case "showtype":
                initTree();
                break;
            case "entry_source":
            case "entry_target":
                // A currency edit in the grid marks the page dirty. The manager then checks the
                // old member id against the current filters and list fields. An error is shown as
                // a message, and the edited value is not reverted here.
                setModify(true);
                DynamicObject rowValue = (DynamicObject) changeData.getOldValue();
                String oldId = rowValue == null ? null : rowValue.getString("id");
                ExchangeRateLayOutPageVo exchangeRateLayOutPageVo = getManager().getExchangeRateLayOutPageVo();
                Map<String, Long> filterMap = getFilterMap(exchangeRateLayOutPageVo);
                String errorMsg = getManager().checkCurrency(key, oldId, filterMap, exchangeRateLayOutPageVo.getListFields());
                if (StringUtils.isNotEmpty(errorMsg)) {
                    getView().showMessage(errorMsg);
                    return;
                }
                break;
            case "year":
            case "period":
            case "source":
            case "target":
                // A header filter that is emptied (new value null) changes nothing else. A new
                // member's id is cached under the field key so the confirm handler can apply it
                // later.
                DynamicObject newDimMember = (DynamicObject) changeData.getNewValue();
                if (newDimMember != null) {
                    long memId = newDimMember.getLong("id");
                    getPageCache().put(key, memId + "");
                    // With pending edits, the switch stops after the prompt, and confirmCallBack
                    // finishes it under the matching "chang_" id. The old member id travels as the
                    // prompt's custom value string, and 0 means there was none.
                    if (isModify()) {
                        // ask whether to save the pending changes before switching the filter
                        Long oldValueId = 0L;
                        if (oldValue != null) {
                            oldValueId = ((DynamicObject) oldValue).getLong("id");
                        }
                        String closeCallback = null;
                        switch (key) {
                            case "year":
                                closeCallback = "chang_year";
                                break;
                            case "period":
                                closeCallback = "chang_period";
                                break;
                            case "source":
                                closeCallback = "chang_source";
                                break;
                            case "target":
                                closeCallback = "chang_target";
                                break;
                        }
                        if (closeCallback != null) {
                            getView().showConfirm("", ResManager.loadKDString("\u6c47\u7387\u6570\u636e\u6709\u53d8\u66f4\uff0c\u662f\u5426\u4fdd\u5b58\u540e\u5207\u6362%s\uff1f\u82e5\u4e0d\u4fdd\u5b58\uff0c\u5c06\u4e22\u5931\u8fd9\u4e9b\u66f4\u6539\u3002", "ExchangeRateMaintainPlugin_16", "epm-emr-formplugin", new Object[]{ExchangeRateParamEnum .getNameByCode(key)}), null, MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(closeCallback, this), null, oldValueId + "");
                        }
                        break;
                    }
                    // Without pending edits, the new member is applied at once, remembered with
                    // the domain, and the grid is reloaded. These are the same steps the confirm
                    // handler runs.
                    Control control = getView().getControl(key);
                    if (control != null) {
                        setValue(key, memId);
                    }
                    UserMemoryBean userMemoryBean = getUserMemoryBean();
                    userMemoryBean.putLinkValue(key, memId, "domain");
                    UserQuerySelectHelper.saveAndCache(userMemoryBean, getPageCache());
                    refreshEntryEntity();
                }
                break;

            case "entry_year":
            case "entry_period":
            case "beginyear":
            case "boyaveragerate":
            case "boyuserdefinedrate":
            case "periodend":
            case "average":
            case "userdefine":
            case "precision":
                // Plain value edits in the grid only mark the page dirty and are saved later by
                // actionSave.
                setModify(true);
                break;
            default:
        }
    }

    /**
     * Searches the scheme tree for the text in the search box and returns early when it is empty.
     * The text is lowercased with Locale.ENGLISH so the result does not depend on the server's
     * default locale. Passing false moves the search upward instead of downward.
     */
    protected void searchTree(boolean isDown) {
        Search search = this.getControl("entitysearchap");
        String searchText = search.getSearchKey();
        if (StringUtils.isEmpty(search.getSearchKey())) {
            return;
        }
        TreeSearchHelper builder = new TreeSearchHelper(getControl("treeviewap"), searchText.toLowerCase(Locale.ENGLISH));
        if (!isDown) {
            builder.setMoveUp();
        }
        builder.search();
    }

    /**
     * Pressing enter in the search box always searches downward, and a null source or empty text
     * is ignored.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        Search _search = (Search) evt.getSource();
        String _text = evt.getText();
        if (_search == null || StringUtils.isEmpty(_text)) {
            return;
        }
        searchTree(true);
    }

    /**
     * Deletes the scheme only if it still exists, and does nothing when it is already gone. The
     * service returns an empty string on success or an error message to show. After success, the
     * change marker makes the tree rebuild fall back to the default scheme, because the deleted
     * node can no longer be the focus.
     */
    private void deleteRateScheme(Long rateSchemeId) {
        QFilter idFilter = new QFilter("id", "=", rateSchemeId);
        DynamicObject exchangeRateShceme = QueryServiceHelper.queryOne("emr_exchangeratescheme", "id,number", idFilter.toArray());
        if (exchangeRateShceme != null) {
            String errorMesage = ExchangeRateService.deleteRateSchemeById(rateSchemeId);
            if (StringUtils.isEmpty(errorMesage)) {
                setModify(false);
                writeLog(OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(exchangeRateShceme.getString("number")));
                getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6c47\u7387\u65b9\u6848\u6210\u529f", "ExchangeRateMaintainPlugin_17", "epm-emr-formplugin", new Object[0]));
                getPageCache().put("cache_ischange_modeldomain", "true");
                initTree();
            } else {
                getView().showErrorNotification(errorMesage);
            }
        }
    }

    /**
     * The edit form returns its OperationStatus, and a null return means it closed without saving.
     * After an addition, the newest scheme of the model and domain is stored as
     * "cache_focusschemeid", which getDynamicTreeContext uses and then removes during initTree.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object status = evt.getReturnData() == null ? null : evt.getReturnData();
        String actionId = (String) evt.getActionId();
        switch (actionId) {
            case "emr_exchangerateplan_edit":
                if (status == null) {
                    return;
                }
                getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "ExchangeRateMaintainPlugin_15", "epm-emr-formplugin", new Object[0]));
                // focus the newly added scheme after the tree is rebuilt
                if (OperationStatus.ADDNEW.equals(status)) {
                    DynamicObject lastRateScheme = getManager().getLastRateScheme(getModelId(), getCtrlId("domain"));
                    if (lastRateScheme != null) {
                        getPageCache().put("cache_focusschemeid", lastRateScheme.getString("id"));
                    }
                }
                setModify(false);
                initTree();
                break;
            case "year":
            case "entry_year":
            case "period":
            case "entry_period":
            case "source":
            case "entry_source":
            case "target":
            case "entry_target":
                // Member F7 results come back under the field key that opened them.
                dealF7Select(actionId, evt.getReturnData());
                break;
            case "member_import":
                // After an import, the grid is reloaded so that it shows the imported rates.
                refreshEntryEntity();
                break;
        }

    }

    /**
     * Returns "" for keys with no dimension mapping, which dealOpenF7 treats as nothing to
     * configure.
     */
    private String keyNameToDimNum(Long modelId, String keyName) {
        DimensionBean dimensionBean = getDimensionByKeyName(modelId, keyName);
        return dimensionBean == null ? "" : dimensionBean.getNumber();
    }

    /**
     * Year and period dimensions come from the currently selected domain, and currency dimensions
     * from the whole model. The first dimension of the type is used, so a domain with two period
     * dimensions always gets the first. Unknown keys return null, while a known key whose
     * dimension is missing throws KDBizException naming the dimension type's localized name.
     */
    private DimensionBean getDimensionByKeyName(Long modelId, String keyName) {
        DimensionBean dimensionBean = null;
        String dimName = "";
        switch (keyName) {
            case "year":
            case "entry_year":
                List<DimensionBean> yearDims = EmrModelCacheHelper.get(modelId).getBizModelDomainById(getCtrlId("domain")).getDimensionBeans(DimTypeEnum.Year);
                dimName = DimTypeEnum.Year.getName().getLocaleString().toString();
                if (CollectionUtils.isNotEmpty(yearDims)) {
                    dimensionBean = yearDims.get(0);
                }
                break;
            case "period":
            case "entry_period":
                List<DimensionBean> periodDims = EmrModelCacheHelper.get(modelId).getBizModelDomainById(getCtrlId("domain")).getDimensionBeans(DimTypeEnum.Period);
                dimName = DimTypeEnum.Period.getName().getLocaleString().toString();
                if (CollectionUtils.isNotEmpty(periodDims)) {
                    dimensionBean = periodDims.get(0);
                }
                break;
            case "source":
            case "target":
            case "entry_source":
            case "entry_target":
                List<DimensionBean> currencyDims = EmrModelCacheHelper.get(modelId).getDimensionsByDimType(DimTypeEnum.Currency);
                dimName = DimTypeEnum.Currency.getName().getLocaleString().toString();
                if (CollectionUtils.isNotEmpty(currencyDims)) {
                    dimensionBean = currencyDims.get(0);
                }
                break;
            default:
                return null;
        }
        if (dimensionBean == null) {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u4f53\u7cfb\u6ca1\u6709%s\u7ef4\u5ea6\u3002", "ExchangeRateMaintainPlugin_19", "epm-emr-formplugin", new Object[]{dimName}));
        }
        return dimensionBean;
    }

    /**
     * Returns the first selected row index, or null when no row is selected.
     */
    private Integer getSelectRowIndex(String entryKey) {
        EntryGrid paramGrid = this.getControl(entryKey);
        int[] selectRows = paramGrid.getSelectRows();
        if (selectRows == null || selectRows.length < 1) {
            return null;
        }
        return selectRows[0];
    }

    /**
     * Rebuilds the filter fields for the layout of the scheme the manager reports as current.
     */
    private void refreshFilterArea() {
        ExchangeRateLayOutPageVo layOutPageVo = getManager().getExchangeRateLayOutPageVo();
        createFilterDim(layOutPageVo);
    }

    /**
     * Rebuilds the "filterflex" area with one mandatory member field for each layout filter field
     * whose dimension resolves. It then fills those fields from the domain entry of user memory. A
     * null layout leaves the area empty.
     */
    private void createFilterDim(ExchangeRateLayOutPageVo layOutPageVo) {
        Page page = new Page();
        Area area = new Area("filterflex");
        if (layOutPageVo != null) {
            List<String> filterFields = layOutPageVo.getFilterFieldsList();
            for (String filterField : filterFields) {
                DimensionBean dimension = getDimensionByKeyName(getModelId(), filterField);
                if (dimension != null) {
                    BaseEditElement element = new BaseEditElement(ExchangeRateParamEnum.getNameByCode(filterField), filterField, dimension.getDimType().getMemberTreemodel());
                    element.setMustInput(true);
                    ExchangeRateHelper.setCustomStyle(element);
                    area.addElement(element);
                }
            }
        }
        page.addArea(area);
        setPage(getView(), page, true);
        page.updatePage(getView());

        UserMemoryBean userMemoryBean = getUserMemoryBean();
        JSONObject jsonObject = userMemoryBean.getSrcJson("domain");
        if (layOutPageVo != null) {
            List<String> filterFields = layOutPageVo.getFilterFieldsList();
            // restore the remembered filter values without firing change events
            getModel().beginInit();
            for (String filterField : filterFields) {
                Control control = getView().getControl(filterField);
                if (control == null) {
                    continue;
                }
                Long controlId = 0L;
                if (jsonObject != null) {
                    controlId = getManager().toLong(jsonObject.get(filterField));
                }
                // A missing or zero remembered id clears the field, so a value left from the
                // previous scheme does not carry over.
                if (IDUtils.isNull(controlId)) {
                    setValue(filterField, null);
                } else {
                    setValue(filterField, controlId);
                }
                getView().updateView(filterField);
            }
            getModel().endInit();
        }
        getView().updateView("filterflex");
    }

    /**
     * Uses the manager's current layout to build the filter map.
     */
    private Map<String, Long> getFilterMap() {
        ExchangeRateLayOutPageVo exchangeRateLayOutPageVo = getManager().getExchangeRateLayOutPageVo();
        return getFilterMap(exchangeRateLayOutPageVo);
    }

    /**
     * Maps each layout filter field to its selected member id, with 0 for an empty field. For
     * example, fields [year, period] with period empty give {year=<year id>, period=0}.
     * Collectors.toMap throws IllegalStateException if the list repeats a field.
     */
    private Map<String, Long> getFilterMap(ExchangeRateLayOutPageVo exchangeRateLayOutPageVo) {
        List<String> filterFieldsList = exchangeRateLayOutPageVo.getFilterFieldsList();
        return filterFieldsList.stream().collect(Collectors.toMap(s -> s, this::getCtrlId));
    }

}
