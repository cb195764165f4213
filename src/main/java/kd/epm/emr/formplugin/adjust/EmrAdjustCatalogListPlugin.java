/*
 * Runs a two-pane page for maintaining adjustment-entry catalogs of one model and business model.
 * The left side holds a tree of catalogs. The right side shows the selected catalog's parent,
 * number and name, plus two grids that split its dimensions into common dimensions (each with a
 * default member) and spread dimensions. Events share their state through the page cache: the
 * active catalog id, the last clicked node, a modified flag and a save type that marks the next
 * save as an insert. While the flag is set, tree clicks, refresh, add-child and closing first ask
 * for confirmation, and confirmCallBack finishes the deferred action. Save, delete and move write
 * to the catalog entity or its table, then rebuild the page through refreshPage or
 * refreshLeftTree.
 */
package kd.epm.emr.formplugin.adjust;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MoveEntryDown;
import kd.bos.form.operate.MoveEntryUp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustCatalogHelper;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.report.helper.EmrEditReportHelper;
import kd.epm.emr.business.report.helper.TreeQueryHelper;
import kd.epm.emr.common.adjust.model.scheme.AdjustCatalogScheme;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7Parameter;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7SelectVO;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7Util;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * description: 调整抵销分录分类
 */
public class EmrAdjustCatalogListPlugin extends AbstractEmrBaseFormPlugin implements BeforeF7SelectListener, TreeNodeClickListener,
    SearchEnterListener, EntryGridBindDataListener {

    private static final Log log = LogFactory.getLog(EmrAdjustCatalogListPlugin.class);

    /** 左侧分类树控件key */
    public static final String TREEVIEW_CATALOG = "treeview_catalog";
    /** 当前选中的分录分类Id缓存key */
    public static final String CATALOG_ACTIVE_ID = "catalog_active_id";

    public static final String BTN_OK = "btnok";

    /** 常用维分录实体标识 */
    public static final String COMMON_ENTRYENTITY = "comentryentity";
    /** 列报维分录实体标识 */
    public static final String SPREAD_ENTRYENTITY= "spreadentryentity";

    /**
     * Order matters here. setDefaultValue fills model and bizmodel first because
     * initRootCatalogNode reads them back from the form. The root catalog is then initialised
     * before refreshPage queries the tree for the new business model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 设置模型及业务模型
        setDefaultValue();
        // 初始化根节点
        initRootCatalogNode();

        refreshPage();
    }

    /**
     * Asks AdjustCatalogHelper to initialise the root catalog node for the current model and
     * business model. It is skipped when either id reads as 0, for example when the opener passed
     * no business model parameter.
     */
    private void initRootCatalogNode(){
        Long modelId = LongUtil.toLong(getModel().getValue("model_id"));
        Long bizModelId = LongUtil.toLong(getModel().getValue("bizmodel_id"));
        if(modelId != 0 && bizModelId != 0){
            AdjustCatalogHelper.initRootCatalogNode(modelId, bizModelId);
        }
    }

    /**
     * Copies the model and business model ids passed by the opener (custom params KEY_MODEL_ID and
     * bizModelId) into the form. getModelId keeps reading the model from that param, while
     * getBizModelId reads the form field, so only the business model can later change through the
     * F7.
     */
    private void setDefaultValue(){
        Long modelId = LongUtil.toLong(getFormCustomParam("KEY_MODEL_ID"));
        Long bizModelId = LongUtil.toLong(getFormCustomParam("bizModelId"));
        // 设置模型及业务模型
        getModel().setValue("model", modelId);
        getModel().setValue("bizmodel", bizModelId);
    }

    /**
     * 刷新当前页面
     */
    private void refreshPage(){
        // Without a business model there is nothing to load, so the page stops here and leaves the
        // tree and grids as they are.
        if(LongUtil.toLong(getModel().getValue("bizmodel_id")) == 0){
            getView().showErrorNotification(ResManager.loadKDString("请选择“业务模型”。", "EmrAdjustCatalogListPlugin_1", "epm-emr-formplugin", new Object[0]));
            return;
        }

        // Reloading discards any unsaved edit, so the modified flag is cleared before anything is
        // rebuilt.
        setModifyStatus(false);
        // Clearing saveType also ends a pending add started by openAddCatalogPage. The tree is
        // rebuilt before the right side because refreshLeftTree may reset the active id to the
        // root, and refreshRightPage then loads whichever id is active.
        getPageCache().remove("saveType");

        // 刷新分类树
        refreshLeftTree();

        // 刷新右侧
        refreshRightPage();
    }

    /**
     * 搜索框事件
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // Enter in the search box passes the key searchnext_all, which searchTree treats as a
        // restart from the root instead of continuing from the active catalog.
        searchTree("searchnext_all");
    }

    /**
     * 搜索分类
     */
    private void searchTree(String clickKey) {
        // Any key starting with searchnext, including searchnext_all, searches down through the
        // subtree; searchbefore searches upward.
        boolean isNext = clickKey.startsWith("searchnext");

        Search search = this.getControl("searchap");
        if (search == null || StringUtils.isEmpty(search.getSearchKey())) {
            return;
        }

        // The search runs on the tree snapshot cached by refreshLeftTree, not on the control
        // itself.
        TreeNode root = F7TreeUtils.getCacheTreeNodeData(this.getPageCache(), TREEVIEW_CATALOG);
        TreeQueryHelper treeQueryHelper = new TreeQueryHelper(root);
        String focusedId = this.getPageCache().get(CATALOG_ACTIVE_ID);
        // The next and previous buttons continue from the active catalog; Enter, or an empty
        // active id, starts from the root. For example, with catalog B active, searchnext starts
        // at B, while Enter starts again at the root.
        if (StringUtils.isNotBlank(focusedId) && !"searchnext_all".equals(clickKey)) {
            TreeNode currNode = EmrEditReportHelper.getTreeNode(root, focusedId);
            treeQueryHelper.setCurrentNode(currNode);
        } else {
            treeQueryHelper.setCurrentNode(root);
        }

        TreeNode treeNode = isNext ? treeQueryHelper.querySubtree(search.getSearchKey())
                : treeQueryHelper.queryUpwards(search.getSearchKey());
        // A match is focused, expanded and clicked, then stored as the active catalog so the next
        // searchnext or searchbefore press starts from it. When nothing matches, the tree is left
        // unchanged.
        if (treeNode != null) {
            TreeView treeView = this.getControl("treeview_catalog");
            treeView.focusNode(treeNode);
            treeView.expand(treeNode.getId());
            treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
            this.getPageCache().put(CATALOG_ACTIVE_ID, treeNode.getId());
        }
    }

    /**
     * Overrides the base class so that model-level lookups on this page use the model id passed by
     * the opener.
     */
    @Override
    public long getModelId() {
        return LongUtil.toLong(getFormCustomParam("KEY_MODEL_ID"));
    }

    /**
     * 刷新右侧功能区
     */
    private void refreshRightPage(){

        // The active id is 0 when no catalog is selected; in that case the right side keeps
        // whatever it shows.
        Long catalogId = getSelectCatalogId();
        // Loading a catalog always leaves add mode, so a later save updates this catalog rather
        // than inserting a new one.
        getPageCache().remove("saveType");
        if(catalogId != 0){
            AdjustCatalogScheme t_adjustCatalogScheme = AdjustCatalogHelper.queryAdjustCatalogById(catalogId);
            // A catalog that can no longer be loaded is shown as the default scheme for the
            // business model, with empty number and name.
            if(t_adjustCatalogScheme == null){
                t_adjustCatalogScheme = AdjustCatalogHelper.buildDefaultAdjustCatalogScheme(LongUtil.toLong(getModel().getValue("model_id"))
                    , LongUtil.toLong(getModel().getValue("bizmodel_id")));
                t_adjustCatalogScheme.setName(null);
                t_adjustCatalogScheme.setNumber(null);
            }
            // A parent id of 0 is shown as an empty parent field.
            getModel().setValue("parent", t_adjustCatalogScheme.getParentId() == 0 ? null : t_adjustCatalogScheme.getParentId());
            getModel().setValue("number", t_adjustCatalogScheme.getNumber());
            getModel().setValue("name", t_adjustCatalogScheme.getName());
            // The catalog numbered root keeps its number and name locked; every other catalog can
            // edit both.
            this.getView().setEnable(!"root".equals(t_adjustCatalogScheme.getNumber()), "number"
                   , "name");

            buildEntryEntity(t_adjustCatalogScheme);
            // The flag is cleared only after every value is written, so loading a catalog does not
            // count as an unsaved edit, even if propertyChanged reacts to the number and name
            // writes above.
            setModifyStatus(false);
        }
    }

    /**
     * Switches the right side to add mode for a child of the active catalog. saveType 1 makes the
     * next actionSave insert, the parent field shows the active id, and the grids get the default
     * dimension layout of the business model. The active catalog id stays unchanged because
     * actionSave reads it as the new record's parent.
     */
    private void openAddCatalogPage() {
        getPageCache().put("saveType", "1");
        getModel().setValue("parent", getSelectCatalogId());
        AdjustCatalogScheme t_adjustCatalogScheme =
                AdjustCatalogHelper.buildDefaultAdjustCatalogScheme(LongUtil.toLong(getModel().getValue("model_id"))
                        , LongUtil.toLong(getModel().getValue("bizmodel_id")));
        getModel().setValue("number", null);
        getModel().setValue("name", null);
        this.getView().setEnable(true, "number", "name");

        buildEntryEntity(t_adjustCatalogScheme);
        setModifyStatus(false);
    }

    /**
     * 构建常用维、列报维分录数据
     */
    private void buildEntryEntity(AdjustCatalogScheme t_adjustCatalogScheme) {
        // What the scheme ids mean depends on the business model. When isMultiAndNotExtModel is
        // true they are dimension ids; otherwise they are business model field ids. Names and
        // members are therefore resolved separately in each branch below.
        EpbsModelCache epbsModelCache = EmrModelCacheHelper.get(getModelId());
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(getBizModelId());

        // 列报维
        getModel().deleteEntryData(SPREAD_ENTRYENTITY);
        // Both grids are cleared and refilled row by row in the scheme's iteration order. The
        // AtomicInteger serves as the row counter because a plain local int cannot be changed
        // inside the lambda.
        AtomicInteger spreadRow = new AtomicInteger(0);
        t_adjustCatalogScheme.getSpreadDimMemSet().forEach( dimId -> {
            getModel().insertEntryRow(SPREAD_ENTRYENTITY, spreadRow.get());
            getModel().setValue("sdimid", dimId, spreadRow.get());

            //判断名字的来源，是维度还是业务模型
            if (bizModelBean.isMultiAndNotExtModel()) {
                DimensionBean dimensionBean = epbsModelCache.getDimensionById(dimId);
                getModel().setValue("sname", dimensionBean.getName(), spreadRow.get());
            } else {
                // For other business models the id keys getBizModelFieldMap, and the row label is
                // the field's name.
                BizModelFieldBean fieldBean = bizModelBean.getBizModelFieldMap().get(dimId);
                getModel().setValue("sname", fieldBean.getName(), spreadRow.get());
            }

            spreadRow.incrementAndGet();
        });

        // 固定常用维
        Map<DimTypeEnum, DimensionBean> mainDimTypeMap = AdjustMainDimProvider.getMainDimTypeByBizId(getModelId(), getBizModelId());
        // Fixed common dimensions are those the main-dimension provider reports for the types in
        // AdjustCatalogHelper.commonDimTypeSet. A type the business model lacks maps to null and
        // is dropped. The same set is recomputed in entryGridBindData and actionChangeLayout.
        Set<Long> fixCommDimIds = AdjustCatalogHelper.commonDimTypeSet.stream()
            .map(type -> mainDimTypeMap.get(type)).filter(Objects::nonNull)
                .map(DimensionBean::getId).collect(Collectors.toSet());

        // 常用维
        getModel().deleteEntryData(COMMON_ENTRYENTITY);
        AtomicInteger comRow = new AtomicInteger(0);
        // Each map value is the stored default member as a string. When no display name can be
        // resolved from it, showvalue and defaultvalue stay blank for that row.
        t_adjustCatalogScheme.getCommonDimMemMap().forEach( (dimId,value) -> {
            getModel().insertEntryRow(COMMON_ENTRYENTITY, comRow.get());
            getModel().setValue("cdimid", dimId, comRow.get());

            //判断名字的来源，是维度还是业务模型
            if (bizModelBean.isMultiAndNotExtModel()) {
                DimensionBean dimensionBean = epbsModelCache.getDimensionById(dimId);
                EmrMemberCache memberCache = EmrMemberCacheHelper.get(getModelId(), dimensionBean.getId());
                // 名字
                getModel().setValue("cname", dimensionBean.getName(), comRow.get());

                //成员
                MemberBean memberBean = memberCache.getMember(LongUtil.toLong(value));
                if (memberBean != null) {
                    String memberName = memberBean.getNameString();
                    getModel().setValue("showvalue", memberName, comRow.get());
                    getModel().setValue("defaultvalue", value, comRow.get());
                }
            } else {
                BizModelFieldBean fieldBean = bizModelBean.getBizModelFieldMap().get(dimId);
                // 名字
                getModel().setValue("cname", fieldBean.getName(), comRow.get());

                // For fields, the displayed text depends on the relation type (see
                // getShowNameForRelationField). defaultvalue is only written when that text is
                // non-empty.
                String showValue = getShowNameForRelationField(fieldBean, value);
                if (StringUtils.isNotEmpty(showValue)) {
                    getModel().setValue("showvalue", showValue, comRow.get());
                    getModel().setValue("defaultvalue", value, comRow.get());
                }
            }

            // Rows whose id is in the fixed set get a read-only showvalue cell. entryGridBindData
            // applies the same lock when the grid binds rows.
            this.getView().setEnable(!fixCommDimIds.contains(dimId), comRow.get(), "showvalue");
            comRow.incrementAndGet();
        });
    }

    /**
     * Returns the display text for a field's stored default. For fields related to a model or a
     * dimension library, the value is a member id resolved to the member's name in the field's
     * dimension, or empty if the member is unknown. For any other relation type, the raw value is
     * shown as text, or empty for null. For example, a plain field storing ABC shows ABC.
     */
    private String getShowNameForRelationField(BizModelFieldBean fieldBean,Object value){
        // 关联维度、关联模型
        if (fieldBean.getRelationType() == RelationTypeEnum.MODEL || fieldBean.getRelationType() == RelationTypeEnum.DIMLIB) {
            EmrMemberCache memberCache = EmrMemberCacheHelper.get(getModelId(), fieldBean.getDimensionId());
            MemberBean memberBean = memberCache.getMember(LongUtil.toLong(value));
            if (memberBean != null) {
                return memberBean.getNameString();
            }
        } else {
            // 字段类型
            return value == null ? "" : value.toString();
        }
        return "";
    }

    /**
     * Rebuilds the catalog tree from storage for the current model, business model and show type.
     * The tree is cached in the page cache, where searchTree and the cancel path of a tree click
     * read it, and the active catalog is then focused.
     */
    private void refreshLeftTree(){
        TreeView treeView = this.getControl(TREEVIEW_CATALOG);
        treeView.deleteAllNodes();

        TreeNode root = AdjustCatalogHelper.getAdjustCatalogTreeNode(LongUtil.toLong(getModel().getValue("model_id")),
            LongUtil.toLong(getModel().getValue("bizmodel_id")), getShowTypeEnum());
        String rootId = root.getId();
        // An empty root id is treated as no tree: the cached tree and the active id are cleared,
        // and the control stays empty.
        if (StringUtils.isEmpty(rootId)) {
            this.getPageCache().remove(CATALOG_ACTIVE_ID);
            F7TreeUtils.cacheTreeNodeData(getPageCache(), TREEVIEW_CATALOG, null);
            return;
        }

        F7TreeUtils.cacheTreeNodeData(this.getPageCache(), TREEVIEW_CATALOG, root);
        treeView.addNode(root);
        treeView.expand(root.getId());
        // If the active catalog is still in the new tree, it keeps focus. Otherwise, for example
        // after the business model changed, both focus and the active id fall back to the root.
        Long id = getSelectCatalogId();
        TreeNode treeNode = root.getTreeNode(String.valueOf(id));
        if (treeNode != null) {
            treeView.focusNode(treeNode);
        } else {
            treeView.focusNode(root);
            this.getPageCache().put(CATALOG_ACTIVE_ID, rootId);
        }
    }

    /**
     * showvalue is registered for clicks, so clicking it opens the member F7 through
     * actiomShowSetDefaultValuePage. Only the common grid gets a bind listener, because only it
     * has locked cells.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("searchbefore", "searchnext", "addsub","del", "move_up", "move_down", "tospreaddim", "tocomdim", "showvalue");
        Search search = (this.getControl("searchap"));
        search.addEnterListener(this);
        addItemClickListeners("toolbarap");
        addF7SelectListener(this,"bizmodel");
        TreeView treeView = this.getControl(TREEVIEW_CATALOG);
        treeView.addTreeNodeClickListener(this);
        EntryGrid commonEntry = this.getControl(COMMON_ENTRYENTITY);
        commonEntry.addDataBindListener(this);
    }

    /**
     * Recomputes the fixed common dimensions and locks showvalue on every bound row of the common
     * grid whose cdimid is in that set. Binds of other grids are ignored.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);
        if(COMMON_ENTRYENTITY.equals(((EntryGrid)e.getSource()).getEntryKey())){
            Map<DimTypeEnum, DimensionBean> mainDimTypeMap = AdjustMainDimProvider.getMainDimTypeByBizId(getModelId(), getBizModelId());
            Set<Long> fixCommDimIds = AdjustCatalogHelper.commonDimTypeSet.stream()
                .map(type -> mainDimTypeMap.get(type)).filter(Objects::nonNull)
                .map(DimensionBean::getId).collect(Collectors.toSet());
            for (RowDataEntity row : e.getRows()) {
                DynamicObject dynaObj = row.getDataEntity();
                this.getView().setEnable(!fixCommDimIds.contains(dynaObj.getLong("cdimid")), row.getRowIndex(), "showvalue");
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);

        Object nodeId = evt.getNodeId();
        // The clicked id is kept under treeNodeClickId so confirmCallBack can finish the switch
        // after confirmation. The active id changes only when the switch actually happens, so a
        // cancel can refocus the previous node.
        getPageCache().put("treeNodeClickId", nodeId + "");
        // With unsaved edits, the switch waits for the treeNodeClickTip confirmation. Otherwise
        // the clicked node becomes active at once and its data is loaded.
        if(isModifyStatus()){
            this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作?", "EmrAdjustCatalogListPlugin_2"
                    , "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("treeNodeClickTip", this));
        }else{
            getPageCache().put(CATALOG_ACTIVE_ID, nodeId + "");
            refreshRightPage();
        }
    }

    /**
     * Opens the member F7 for the first selected row of the common grid, preselecting the row's
     * current default member. When isMultiAndNotExtModel is true, the row id is itself the
     * dimension; otherwise the field's dimension is used, and a field whose dimension is null or 0
     * opens nothing.
     */
    private void actiomShowSetDefaultValuePage(){
        EntryGrid entryentity = this.getControl(COMMON_ENTRYENTITY);
        int row = entryentity.getSelectRows()[0];

        EpbsModelCache epbsModelCache = EmrModelCacheHelper.get(getModelId());
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(getBizModelId());

        Long id = LongUtil.toLong(getModel().getValue("cdimid", row));

        if(bizModelBean.isMultiAndNotExtModel()){
            DimensionBean dimensionBean = epbsModelCache.getDimensionById(id);
            Long selectMemberId = LongUtil.toLong(getModel().getValue("defaultvalue", row));
            showF7View(dimensionBean.getId(), row, selectMemberId);
        }else{
            BizModelFieldBean fieldBean = bizModelBean.getBizModelFieldMap().get(id);
            if(fieldBean.getDimensionId() != null && fieldBean.getDimensionId() != 0){
                DimensionBean dimensionBean = epbsModelCache.getDimensionById(fieldBean.getDimensionId());
                Long selectMemberId = LongUtil.toLong(getModel().getValue("defaultvalue", row));
                showF7View(dimensionBean.getId(), row, selectMemberId);
            }
        }

    }

    /**
     * Configures the member F7 to show number and name, check permissions, and allow a single leaf
     * member of the given dimension within the current business model. The callback id carries the
     * grid row, so row 3 gives dimF7_3, which closedCallBack parses to write the chosen member
     * back into that row.
     */
    private void showF7View(Long dimId,int row, Long selectMemberId){
        // 成员F7控件参数配置
        MemberF7Parameter f7Param = new EmrMemberF7Parameter(getModelId(), dimId);
        f7Param.setShowCustomProperty(false);
        f7Param.setEnableView(true);
        f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
        f7Param.setVerifyPermission(true);
        f7Param.setOnlySelLeaf(true);
        f7Param.setMultiSelect(false);
        f7Param.setSelectId(selectMemberId);
        f7Param.setBizModelId(getBizModelId());
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, "dimF7_" + row));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the bizmodel field gets custom lookup handling.
        if("bizmodel".equals(event.getProperty().getName())){
            // On a click, the standard lookup is cancelled and a business model picker opens
            // instead. It allows a single selection, cannot select models or domains, and is
            // limited to the current model, consolidation domains, enable not equal to 2 and the
            // types from getMultiAndNotExtModelQf. Its result returns under bizmodeltext.
            if("click".equals(event.getSourceMethod())){

                event.setCancel(true);
                Long selectId = IDUtils.toLong(getModel().getValue("bizmodel_id"));
                BizModelF7Parameter bizModelF7Parameter = new BizModelF7Parameter();
                bizModelF7Parameter.setMultiSelect(false);
                bizModelF7Parameter.setCanSelectModel(false);
                bizModelF7Parameter.setCanSelectDomain(false);
                // A preselection is passed only when a business model is already set; id 0 means
                // none is.
                if (selectId != 0) {
                    bizModelF7Parameter.setSelectedIds(Lists.newArrayList(selectId));
                }
                bizModelF7Parameter.setModelQFilter(new QFilter("id", "=", getModelId()).toSerializedString());
                bizModelF7Parameter.setDomainQFilter(new QFilter("isconsolidation", "=", "1").toSerializedString());
                bizModelF7Parameter.setBizModelQFilter(new QFilter("enable", "!=","2").and("businessdomainid.isconsolidation", "=", "1").and(BizModelTypeEnum.getMultiAndNotExtModelQf()).toSerializedString());
                BizModelF7Util.openF7(this.getView(), new CloseCallBack(this, "bizmodeltext"), bizModelF7Parameter);
            }else{
                // Other ways of selecting keep the standard lookup but receive the same
                // restrictions as a custom filter, so they can only reach the business models the
                // picker offers.
                QFilter cusFilter = new QFilter("model", "=", getModelId())
                    .and("enable", "!=","2")
                    .and(BizModelTypeEnum.getMultiAndNotExtModelQf())
                    .and("businessdomainid.isconsolidation", "=", "1");
                event.addCustomQFilter(cusFilter);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        // Save runs at once. Refresh with unsaved edits waits for the refreshTip confirmation;
        // otherwise it reloads immediately.
        if ("btn_save".equals(key)) {
            // 保存
            actionSave();
        } else if ("btn_refresh".equals(key)) {
            // 刷新
            if(isModifyStatus()){
                this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作?", "EmrAdjustCatalogListPlugin_2"
                        , "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshTip", this));
            }else{
                refreshPage();
            }
        }
    }

    /**
     * 保存事件
     */
    private void actionSave() {

        // The checks run in order: business model, number, name. The first failure shows a
        // notification, and nothing is written.
        if(LongUtil.toLong(getModel().getValue("bizmodel_id")) == 0){
            getView().showErrorNotification(ResManager.loadKDString("请选择“业务模型”。", "EmrAdjustCatalogListPlugin_1", "epm-emr-formplugin", new Object[0]));
            return;
        }

        String number = (String) getValue("number");
        ILocaleString name = (ILocaleString) getValue("name");
        if(StringUtils.isEmpty(number)){
            getView().showErrorNotification(ResManager.loadKDString("编码不能为空。", "EmrAdjustCatalogListPlugin_3", "epm-emr-formplugin", new Object[0]));
            return;
        }
        if(name == null || StringUtils.isEmpty(name.getLocaleValue())){
            getView().showErrorNotification(ResManager.loadKDString("名称不能为空。", "EmrAdjustCatalogListPlugin_4", "epm-emr-formplugin", new Object[0]));
            return;
        }

        // The dimension layout is taken from the grids as they are now, before the insert and
        // update branches split.
        AdjustCatalogScheme t_adjustCatalogScheme = buildAdjustCatalogScheme();

        // saveType 1, set by openAddCatalogPage, selects the insert branch; any other value
        // updates the active catalog.
        if(isAddSaveType()){
            DynamicObject dynamicObject = t_adjustCatalogScheme.toDynamicObject();
            // The new record is stamped with the current user as modifier and the server time as
            // modify date.
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifydate", TimeServiceHelper.now());

            // Numbers must be unique within the model and business model; any existing match stops
            // the insert.
            QFilter qf = new QFilter("model", "=", getModelId());
            qf.and("bizmodel", "=", getBizModelId());
            qf.and("number", "=", number);
            if(QueryServiceHelper.exists("emr_adjustcatalog_new", qf.toArray())){
                getView().showErrorNotification(String.format(ResManager.loadKDString("编码%1$s已存在，操作失败。", "EmrAdjustCatalogListPlugin_5"
                        , "epm-emr-formplugin", new Object[0]), number));
                return;
            }

            // In add mode the active catalog is the one the child is being added under, so it
            // becomes the parent. If that catalog no longer exists, the insert is refused.
            Long parentId = getSelectCatalogId();
            if(!QueryServiceHelper.exists("emr_adjustcatalog_new", parentId)){
                getView().showErrorNotification(ResManager.loadKDString("当前分录分类已被删除，请刷新后重试。", "EmrAdjustCatalogListPlugin_6"
                        , "epm-emr-formplugin", new Object[0]));
                return;
            }

            dynamicObject.set("parent", parentId);

            // 同级排序，无同级时从1开始
            String sql = "select max(forder) maxorder from t_emr_adjustcatalog where fparentid  = ?";
            // The aggregate returns a single row whose maxorder is null when the parent has no
            // children. For example, siblings with orders 1, 2 and 5 give the new record order 6.
            try (DataSet dataSet = DB.queryDataSet("queryAdjustCatalogMaxOrder", new DBRoute("EPM"), sql, new Object[]{parentId})) {
                while (dataSet.hasNext()) {
                    Row rowdata = dataSet.next();
                    Integer maxOrder = rowdata.getInteger("maxorder");
                    dynamicObject.set("order", (maxOrder == null ? 0 : maxOrder) + 1);
                }
            }
            SaveServiceHelper.save(new DynamicObject[] { dynamicObject });

            // The saved record's id becomes the active catalog, so refreshPage below focuses and
            // loads the record just created.
            getPageCache().put(CATALOG_ACTIVE_ID, dynamicObject.getString("id"));
        }else{
            // Update branch: the active catalog is reloaded from storage and edited in place; its
            // parent is not changed.
            Long id = getSelectCatalogId();
            if(!QueryServiceHelper.exists("emr_adjustcatalog_new", id)){
                getView().showErrorNotification(ResManager.loadKDString("当前分录分类已被删除，请刷新后重试。", "EmrAdjustCatalogListPlugin_6"
                        , "epm-emr-formplugin", new Object[0]));
                return;
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "emr_adjustcatalog_new");
            long parentId = dynamicObject.getLong("parent.id");
            // Only the catalog numbered root may have parent 0. Any other catalog with parent 0
            // has lost its parent and is not saved.
            if(parentId == 0 && !"root".equals(dynamicObject.getString("number"))){
                getView().showErrorNotification(ResManager.loadKDString("当前分录分类父级分类已被删除，请刷新后重试。", "EmrAdjustCatalogListPlugin_7"
                        , "epm-emr-formplugin", new Object[0]));
                return;
            }

            dynamicObject.set("name", name);

            // The number check excludes the catalog's own id, so saving with an unchanged number
            // passes.
            QFilter qf = new QFilter("model", "=", getModelId());
            qf.and("bizmodel", "=", getBizModelId());
            qf.and("number", "=", number);
            qf.and("id", "!=", id);
            if(QueryServiceHelper.exists("emr_adjustcatalog_new", qf.toArray())){
                getView().showErrorNotification(String.format(ResManager.loadKDString("编码%1$s已存在，操作失败。", "EmrAdjustCatalogListPlugin_5"
                        , "epm-emr-formplugin", new Object[0]), number));
                return;
            }

            dynamicObject.set("number", number);
            // The stored dimension layout is replaced, not merged. Common dimensions are written
            // first with their default member and iscommonview true, then spread dimensions with a
            // single-space member and iscommonview false, and dseq numbers them in that order. For
            // example, two common and one spread dimension get dseq 1, 2 and 3.
            DynamicObjectCollection dimset = dynamicObject.getDynamicObjectCollection("dimset");
            dimset.clear();

            AtomicInteger seq = new AtomicInteger(1);
            t_adjustCatalogScheme.getCommonDimMemMap().forEach((dimId, memberId) -> {
                DynamicObject com = dimset.addNew();
                com.set("dseq", seq.getAndIncrement());
                com.set("dimension", dimId);
                com.set("member", memberId);
                com.set("iscommonview", true);
            });

            t_adjustCatalogScheme.getSpreadDimMemSet().forEach(dimId -> {
                DynamicObject sp = dimset.addNew();
                sp.set("dseq", seq.getAndIncrement());
                sp.set("dimension", dimId);
                sp.set("member", " ");
                sp.set("iscommonview", false);
            });

            // 同级排序
            String sql = "select max(forder) maxorder from t_emr_adjustcatalog where fparentid  = ?";
            // An existing catalog keeps its order, so a save does not undo a move. Only a catalog
            // with no order yet is placed after all of its siblings.
            if (dynamicObject.getInt("order") == 0) {
                try (DataSet dataSet = DB.queryDataSet("queryAdjustCatalogMaxOrder", new DBRoute("EPM"), sql, new Object[]{parentId})) {
                    while (dataSet.hasNext()) {
                        Row rowdata = dataSet.next();
                        Integer maxOrder = rowdata.getInteger("maxorder");
                        dynamicObject.set("order", (maxOrder == null ? 0 : maxOrder) + 1);
                    }
                }
            }

            SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
        }

        // Both branches end by clearing the flag and reloading the tree and form; refreshPage also
        // clears saveType, which ends add mode.
        setModifyStatus(false);
        refreshPage();
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EmrAdjustCatalogListPlugin_8", "epm-emr-formplugin", new Object[0]));
    }

    /**
     * 组装数据
     */
    private AdjustCatalogScheme buildAdjustCatalogScheme() {
        // Linked collections keep the grid row order. A dimension that appears in two rows
        // collapses into a single entry, and the common map keeps the later row's default value.
        Map<Long,String> commonDimMemMap = new LinkedHashMap<>(16);
        Set<Long> spreadDimMemSet = new LinkedHashSet<>(16);

        getModel().getEntryEntity(COMMON_ENTRYENTITY).forEach(d -> {
            commonDimMemMap.put(d.getLong("cdimid"), d.getString("defaultvalue"));
        });
        getModel().getEntryEntity(SPREAD_ENTRYENTITY).forEach(d -> {
            spreadDimMemSet.add(d.getLong("sdimid"));
        });

        return new AdjustCatalogScheme(getModelId(), getBizModelId(), (String) getValue("number"),
                (ILocaleString) getValue("name"), commonDimMemMap, spreadDimMemSet);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only number and name edits set the modified flag here. Grid layout moves set it in
        // actionChangeLayout, and row moves set it in afterDoOperation.
        String key = e.getProperty().getName();
        // Changing the show type or the business model reloads the whole page. A new business
        // model first has its root catalog initialised, so the root exists before the tree is
        // queried.
        if("showtype".equals(key)){
            // 显示类型
            refreshPage();
        }else if("bizmodel".equals(key)){
            // 业务模型
            initRootCatalogNode();
            refreshPage();
        }else if("showvalue".equals(key)){
            // 设置默认成员
            ChangeData changeData = e.getChangeSet()[0];
            // Clearing the displayed member also clears the stored member id, so the next save
            // writes an empty default for that dimension.
            if (changeData.getNewValue() == null || "".equals(changeData.getNewValue())) {
                getModel().setValue("defaultvalue", "", changeData.getRowIndex());
            }

        }else if("number".equals(key) || "name".equals(key)){
            // 编码、名称输入变化
            setModifyStatus(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        // On delete confirmation, the catalog is read again to get its parent, then deleted, and
        // the parent is made active so the refreshed tree focuses it. If the record is already
        // gone, nothing happens.
        if("callback_del_confirm".equals(event.getCallBackId())){
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                DynamicObject dyn = QueryServiceHelper.queryOne("emr_adjustcatalog_new", "id,parent.id"
                    , new QFilter[]{new QFilter("id", "=", getSelectCatalogId())});
                if(dyn != null){
                    DeleteServiceHelper.delete("emr_adjustcatalog_new", new QFilter[]{new QFilter("id",
                        "=", getSelectCatalogId())});
                    getPageCache().put(CATALOG_ACTIVE_ID, dyn.getString("parent.id"));
                    refreshPage();
                    getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "EmrAdjustCatalogListPlugin_9"
                            , "epm-emr-formplugin", new Object[0]));
                }
            }
        }else if("treeNodeClickTip".equals(event.getCallBackId())){
            // Confirming a pending tree click drops the unsaved edits and loads the node stored by
            // treeNodeClick.
            if(event.getResult() == MessageBoxResult.Yes){
                setModifyStatus(false);
                String nodeId = getPageCache().get("treeNodeClickId");
                if(StringUtils.isNotEmpty(nodeId)){
                    getPageCache().put(CATALOG_ACTIVE_ID, nodeId);
                    refreshRightPage();
                }
            }else{
                // Declining keeps the current form. Tree focus returns to the still-active
                // catalog, or to the root if that node is not in the cached tree.
                String lastNodeId = getPageCache().get(CATALOG_ACTIVE_ID);
                TreeView tree = this.getControl(TREEVIEW_CATALOG);
                TreeNode rootNode = F7TreeUtils.getCacheTreeNodeData(this.getPageCache(), TREEVIEW_CATALOG);
                if(rootNode != null){
                    TreeNode lastTreeNode = rootNode.getTreeNode(lastNodeId);
                    if(lastTreeNode == null){
                        lastTreeNode = rootNode;
                    }
                    tree.focusNode(lastTreeNode);
                }
            }
        }else if("refreshTip".equals(event.getCallBackId())){
            if(event.getResult() == MessageBoxResult.Yes){
                setModifyStatus(false);
                refreshPage();
            }
        }else if("exitTip".equals(event.getCallBackId())){
            // The flag is cleared before closing so that beforeClosed lets the second close
            // attempt through instead of asking again.
            if(event.getResult() == MessageBoxResult.Yes){
                setModifyStatus(false);
                this.getView().close();
            }
        }else  if("addsubTip".equals(event.getCallBackId())){
            // Confirming add-child discards the edits and enters add mode under the active
            // catalog.
            if(event.getResult() == MessageBoxResult.Yes){
                setModifyStatus(false);
                openAddCatalogPage();
            }
        }
    }



    /**
     * While edits are unsaved, the close is cancelled and the exitTip confirmation decides;
     * confirmCallBack closes the view again on Yes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (this.isModifyStatus()) {
            this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作?", "EmrAdjustCatalogListPlugin_2"
                    , "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exitTip", this));
            e.setCancel(true);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // For the business model picker, only the first selection is used and id 0 clears the
        // field. An empty result leaves the field unchanged.
        if("bizmodeltext".equals(actionId)){
            List<BizModelF7SelectVO> vos = (List<BizModelF7SelectVO>) closedCallBackEvent.getReturnData();
            if (CollectionUtils.isNotEmpty(vos)) {
                BizModelF7SelectVO vo = vos.get(0);
                if(vo.getBizModelId() == 0){
                    getModel().setValue("bizmodel", null);
                }else{
                    getModel().setValue("bizmodel", vo.getBizModelId());
                }
            }
        }else if(actionId.startsWith("dimF7_")){
            // The grid row is parsed from the callback id built in showF7View, so dimF7_3 gives
            // row 3. An F7 closed without a selection changes nothing.
            int row = Integer.parseInt(actionId.split("_")[1]);
            MultiF7Result values = (MultiF7Result) closedCallBackEvent.getReturnData();
            if(values == null || values.getSelectedMemberList() == null || values.getSelectedMemberList().isEmpty()){
                return;
            }
            // Only the first selected member is used, matching the single-select F7. Its name is
            // shown and its id is kept as the row's default member.
            EpbsSelectedMember selectedMember = (EpbsSelectedMember) values.getSelectedMemberList().get(0);
            getModel().setValue("showvalue", selectedMember.getName(), row);
            getModel().setValue("defaultvalue", selectedMember.getId(), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String clickKey = ((Control) evt.getSource()).getKey();
        // The key is matched in lower case, but searchTree receives the original key, whose
        // searchnext prefix decides the search direction.
        switch (clickKey.toLowerCase()) {
            case "searchbefore":
            case "searchnext":
                searchTree(clickKey);
                break;
            // Adding a child while edits are unsaved waits for the addsubTip confirmation;
            // otherwise add mode starts at once.
            case "addsub":
                // 新增子级
                if(isModifyStatus()){
                    this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作?", "EmrAdjustCatalogListPlugin_2"
                            , "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("addsubTip", this));
                }else{
                    openAddCatalogPage();
                }
                break;
            case "del":
                actionDelete();
                break;
            case "move_up":
            case "move_down":
                actionMove(clickKey);
                break;
            case "tospreaddim":
            case "tocomdim":
                actionChangeLayout(clickKey);
                break;
            case "showvalue":
                actiomShowSetDefaultValuePage();
                break;
            default:
                break;
        }
    }

    /**
     * 维度布局移动
     * @param clickKey tospreaddim:移动到列报维、tocomdim:移动到常用维
     */
    private void actionChangeLayout(String clickKey){
        EpbsModelCache epbsModelCache = EmrModelCacheHelper.get(getModelId());
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(getBizModelId());

        boolean isMuti = bizModelBean.isMultiAndNotExtModel();
        boolean isToSpreadDim = ("tospreaddim".equals(clickKey));
        EntryGrid commonEntry = this.getControl(COMMON_ENTRYENTITY);
        EntryGrid spreadEntry = this.getControl(SPREAD_ENTRYENTITY);
        // Nothing moves unless the source grid has at least one selected row: the common grid for
        // tospreaddim, the spread grid for tocomdim.
        if((isToSpreadDim && commonEntry.getSelectRows().length == 0)
                || (!isToSpreadDim && spreadEntry.getSelectRows().length == 0)){
            getView().showErrorNotification(ResManager.loadKDString("请选择要移动布局的维度。", "EmrAdjustCatalogListPlugin_10"
                    , "epm-emr-formplugin", new Object[0]));
            return;
        }

        Map<DimTypeEnum, DimensionBean> mainDimTypeMap = AdjustMainDimProvider.getMainDimTypeByBizId(getModelId(), getBizModelId());
        Set<Long> fixCommDimIds = AdjustCatalogHelper.commonDimTypeSet.stream()
                .map(type -> mainDimTypeMap.get(type)).filter(Objects::nonNull)
                .map(DimensionBean::getId).collect(Collectors.toSet());

        // Spread dimensions that may not leave the spread grid are the keys of the business
        // model's subject dimension map.
        Set<Long> fixSpreadDimIds = AdjustMainDimProvider.getBizModelBean(getModelId(), getBizModelId()).getSubjectDimBeanMap().keySet();

        // The move is applied to a scheme built from the current grids and then redisplayed;
        // nothing is stored until actionSave.
        AdjustCatalogScheme scheme = buildAdjustCatalogScheme();

        List<Long> dimIds = new ArrayList<>(16);
        List<Long> relationFieldIds = new ArrayList<>(16);
        // When isMultiAndNotExtModel is false, the grid ids are field ids. The checks use each
        // field's dimension id, while the move itself uses the field ids.
        if(isToSpreadDim){
            // 选中常用维
            Arrays.stream(commonEntry.getSelectRows()).forEach(index -> {
                Long id = LongUtil.toLong(getModel().getValue("cdimid", index));
                if(isMuti){
                    dimIds.add(id);
                }else{
                    relationFieldIds.add(id);
                    dimIds.add(bizModelBean.getBizModelFieldMap().get(id).getDimensionId());
                }
            });

            // 判断是否包含不允许移动的维度
            if(dimIds.stream().anyMatch(fixCommDimIds::contains)){
                // One fixed common dimension among the selection is enough to refuse the whole
                // move; no row moves in that case.
                getView().showErrorNotification(ResManager.loadKDString("情景、财年、期间、过程和币种维度类型的维度不允许移动到行列维。", "EmrAdjustCatalogListPlugin_11"
                        , "epm-emr-formplugin", new Object[0]));
                return;
            }

            // Moved ids leave the common map, which drops their default member, and are added to
            // the spread set.
            if(isMuti){
                dimIds.forEach(id -> {
                    // 由常用维移动到列报维
                    String s = scheme.getCommonDimMemMap().remove(id);
                });
                scheme.getSpreadDimMemSet().addAll(dimIds);
            }else{
                relationFieldIds.forEach(id -> {
                    String s = scheme.getCommonDimMemMap().remove(id);
                });
                scheme.getSpreadDimMemSet().addAll(relationFieldIds);
            }
        }else{
            // 由列报维移动到常用维
            Arrays.stream(spreadEntry.getSelectRows()).forEach(index -> {
                Long id = LongUtil.toLong(getModel().getValue("sdimid", index));
                if(isMuti){
                    dimIds.add(id);
                }else{
                    relationFieldIds.add(id);
                    dimIds.add(bizModelBean.getBizModelFieldMap().get(id).getDimensionId());
                }
            });

            // One subject dimension among the selection refuses the whole move back to the common
            // grid.
            if(dimIds.stream().anyMatch(fixSpreadDimIds::contains)){
                getView().showErrorNotification(ResManager.loadKDString("主体维度类型的维度不允许移动到通用维。", "EmrAdjustCatalogListPlugin_12"
                        , "epm-emr-formplugin", new Object[0]));
                return;
            }

            // A field without a dimension, whose dimension id is null or 0, cannot carry a default
            // member, so it also refuses the move.
            if(dimIds.contains(null) || dimIds.contains(0L)){
                getView().showErrorNotification(ResManager.loadKDString("非维度类型的字段不允许拖动到通用维。", "EmrAdjustCatalogListPlugin_13"
                        , "epm-emr-formplugin", new Object[0]));
                return;
            }

            // Ids moved back to the common grid start with an empty default member.
            if(isMuti){
                dimIds.forEach(id -> {
                    // 列报维移动到常用维
                    scheme.getSpreadDimMemSet().remove(id);
                    scheme.getCommonDimMemMap().put(id, "");
                });
            }else{
                relationFieldIds.forEach(id -> {
                    // 列报维移动到常用维
                    scheme.getSpreadDimMemSet().remove(id);
                    scheme.getCommonDimMemMap().put(id, "");
                });
            }
        }

        // Both grids are rebuilt from the changed scheme, and the page counts as modified until
        // saved or reloaded.
        buildEntryEntity(scheme);
        setModifyStatus(true);
    }

    /**
     * 上移、下移动操作
     * 分录分类序号-forder
     *
     * @param actionKey move_up、move_down
     */
    private void actionMove(String actionKey){
        boolean isMoveUp = "move_up".equals(actionKey);
        // The catalog is reread from storage so that a stale tree cannot move a catalog that no
        // longer exists. The root catalog never moves.
        DynamicObject dyn = QueryServiceHelper.queryOne("emr_adjustcatalog_new", "id,number,parent.id"
                , new QFilter[]{new QFilter("id", "=", getSelectCatalogId())});
        if(dyn == null){
            getView().showErrorNotification(ResManager.loadKDString("当前分录分类已被删除，请刷新后重试。", "EmrAdjustCatalogListPlugin_6"
                    , "epm-emr-formplugin", new Object[0]));
            return;
        }

        if("root".equals(dyn.getString("number"))){
            getView().showErrorNotification(ResManager.loadKDString("当前分录分类不允许移动。", "EmrAdjustCatalogListPlugin_14"
                    , "epm-emr-formplugin", new Object[0]));
            return;
        }

        // Siblings are read sorted by order into a LinkedHashMap, so a map position equals the
        // display position; a duplicate id keeps its first value.
        Map<Long, Integer> orderMap = QueryServiceHelper.query("emr_adjustcatalog_new", "id,order",
                new QFilter[]{new QFilter("parent", "=", dyn.getLong("parent.id"))}, "order").stream().collect(Collectors.toMap(
                k -> k.getLong("id")
                , v -> v.getInt("order")
                , (e1, e2) -> e1
                , LinkedHashMap::new));
        if(orderMap.size() == 1){
            getView().showErrorNotification(ResManager.loadKDString("当前层级分录分类只有一个，无需移动。", "EmrAdjustCatalogListPlugin_15"
                    , "epm-emr-formplugin", new Object[0]));
            return;
        }

        List<Map.Entry<Long, Integer>> entries = new ArrayList<>(orderMap.entrySet());
        // index is the active catalog's position among its siblings, or -1 when it is not found.
        // An index of -1 is reported the same way as being first or last.
        int index = IntStream.range(0, entries.size()).filter(i -> entries.get(i).getKey().equals(getSelectCatalogId()))
                .findFirst().orElse(-1);

        if(isMoveUp && (index == -1 || index == 0)){
            getView().showErrorNotification(ResManager.loadKDString("当前分录分类已排序在最前，无需上移。", "EmrAdjustCatalogListPlugin_16"
                    , "epm-emr-formplugin", new Object[0]));
            return;
        }else if(!isMoveUp && (index == -1 || index == entries.size() - 1)){
            getView().showErrorNotification(ResManager.loadKDString("当前分录分类已排序在最后，无需下移。", "EmrAdjustCatalogListPlugin_17"
                    , "epm-emr-formplugin", new Object[0]));
            return;
        }

        // A move swaps the order values of the catalog and its neighbour, in two updates sent as
        // one batch. For example, with A=1, B=2 and C=3, moving B up sets B to 1 and A to 2;
        // moving B down instead sets B to 3 and C to 2.
        List<Object[]> updateParams = new ArrayList<>(2);
        Object[] param1 = new Object[2];
        Object[] param2 = new Object[2];
        updateParams.add(param1);
        updateParams.add(param2);

        int currentOrder = entries.get(index).getValue();
        if(isMoveUp){
            param1[0] = entries.get(index - 1).getValue();
            param1[1] = entries.get(index).getKey();
            param2[0] = currentOrder;
            param2[1] = entries.get(index - 1).getKey();
        }else{
            param1[0] = entries.get(index + 1).getValue();
            param1[1] = entries.get(index).getKey();
            param2[0] = currentOrder;
            param2[1] = entries.get(index + 1).getKey();
        }

        String updateSql = "update  t_emr_adjustcatalog set forder = ? where fid = ?";
        DB.executeBatch(new DBRoute("EPM"), updateSql, updateParams);

        // Only the tree is rebuilt; the right side keeps showing the same catalog.
        refreshLeftTree();
        getView().showSuccessNotification(ResManager.loadKDString("移动成功。", "EmrAdjustCatalogListPlugin_18"
                , "epm-emr-formplugin", new Object[0]));
    }

    /**
     * Row moves inside the grids change the dimension order that buildAdjustCatalogScheme reads on
     * save, so they count as unsaved edits.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if(args.getSource() instanceof MoveEntryDown || args.getSource() instanceof MoveEntryUp){
            setModifyStatus(true);
        }
    }

    /**
     * 删除操作
     */
    private void actionDelete() {
        // Deletion is checked in steps before asking. The catalog must exist, must not be the
        // root, must have no child catalogs in this model and business model, and must not be
        // referenced by emr_rptadjust records. The delete itself runs in confirmCallBack under
        // callback_del_confirm.
        Long id = getSelectCatalogId();
        AdjustCatalogScheme scheme = AdjustCatalogHelper.queryAdjustCatalogById(id);
        if(scheme == null){
            getView().showErrorNotification(ResManager.loadKDString("当前分录分类已被删除，请刷新后重试。", "EmrAdjustCatalogListPlugin_6"
                    , "epm-emr-formplugin", new Object[0]));
            return;
        }

        if("root".equals(scheme.getNumber())){
            getView().showErrorNotification(ResManager.loadKDString("当前分录分类不允许删除。", "EmrAdjustCatalogListPlugin_19"
                    , "epm-emr-formplugin", new Object[0]));
            return;
        }

        // 子分录存在判断
        QFilter parentQf = new QFilter("model", "=", getModelId());
        parentQf.and("bizmodel", "=", getBizModelId());
        parentQf.and("parent", "=", id);
        if(QueryServiceHelper.exists("emr_adjustcatalog_new", parentQf.toArray())){
            getView().showErrorNotification(ResManager.loadKDString("当前分录分类包含下级分类，不允许直接删除。", "EmrAdjustCatalogListPlugin_20"
                    , "epm-emr-formplugin", new Object[0]));
            return;
        }

        // 报表抵销数据存在性判断
        QFilter adjustQf = new QFilter("model", "=", getModelId());
        adjustQf.and("bizmodel", "=", getBizModelId());
        adjustQf.and("adjustcatalog", "=", id);
        if(QueryServiceHelper.exists("emr_rptadjust", adjustQf.toArray())){
            getView().showErrorNotification(ResManager.loadKDString("当前分录分类已被调整抵销分录数据使用，不允许删除。", "EmrAdjustCatalogListPlugin_21"
                    , "epm-emr-formplugin", new Object[0]));
            return;
        }

        getView().showConfirm(ResManager.loadKDString("确认是否删除？", "EmrAdjustCatalogListPlugin_22"
                , "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callback_del_confirm", this));
    }

    /**
     * 获取显示类型
     */
    private ShowTypeEnum getShowTypeEnum(){
        // Defaults to ShowTypeEnum.NUMNAME when the show type field is empty; otherwise maps the
        // stored value through ShowTypeEnum.
        ShowTypeEnum showTypeEnum = ShowTypeEnum.NUMNAME;
        Object showType = getModel().getValue("showtype");
        if(showType != null){
            showTypeEnum = ShowTypeEnum.getShowTypeByValue(showType.toString());
        }
        return showTypeEnum;
    }

    /**
     * Reads the active catalog id from the page cache; callers treat 0 as no active catalog.
     */
    private Long getSelectCatalogId(){
        return LongUtil.toLong(getPageCache().get(CATALOG_ACTIVE_ID));
    }

    /**
     * Reads the business model from the form field, so it follows changes made through the
     * bizmodel F7.
     */
    public long getBizModelId(){
        return LongUtil.toLong(getModel().getValue("bizmodel_id"));
    }


    /**
     * The modified flag is stored in the page cache as 1 when set and removed when cleared;
     * isModifyStatus only tests for 1.
     */
    private void setModifyStatus(boolean isModifyStatus){
        if(isModifyStatus){
            getPageCache().put("modifyStatus", "1");
        }else{
            getPageCache().remove("modifyStatus");
        }
    }

    private boolean isModifyStatus(){
        return "1".equals(getPageCache().get("modifyStatus"));
    }

    /**
     * True only in add mode, which lasts from openAddCatalogPage until the next save, refresh or
     * catalog load.
     */
    private boolean isAddSaveType(){
        return "1".equals(getPageCache().get("saveType"));
    }
}
