/*
 * Drives an articulation-check list page: a template tree on the left and a bill list on the
 * right, both scoped to the model, business model and report scheme chosen on the form. The three
 * pickers must be filled in order, because each F7 refuses to open until the field it depends on
 * has a value. The tree is built from the templates bound to the scheme's template groups and the
 * catalog folders above them. Clicking a node stores its id in the page cache under
 * "templateActiveId" and refreshes the list. Changing a display-type field rebuilds the tree, and
 * the page cache holds the state shared between these steps.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.helper.EmrEditReportHelper;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.business.template.tree.TplTreeF7Context;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.template.f7.VersionTplTreeBuilder;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Registers itself as the tree's click listener in initialize, so treeNodeClick receives clicks on
 * the template tree.
 */
public class ArticulationCheckBaseListPlugin
        extends AbstractEmrBaseListPlugin implements TreeNodeClickListener {

    protected final static String TAB_ORG = "tabpageap_entity";
    protected final static String TAB_TEMP = "tabpageap_template";

    /**
     * Page-cache keys for the organisation and template display modes; propertyChanged writes them
     * and getShowTypeEnum reads them.
     */
    private final static String SHOWTYPE_ORG = "orgshowtype";
    private final static String SHOWTYPE_TEMP = "tempshowtype";
    protected final static String NODE_SELECT_ORGID = "entityselectedNodeId";
    protected final static String NODE_SELECT_TEMPID = "templateselectedNodeId";
    protected final static String NODE_SELECT_TEMPNUMBER = "templateselectedNodeNumber";
    protected final static String NODE_TEMP_NONE = "TemplateNone";
    protected static final String treeview_id_cache = "treeview_id_cache";

    private static final String tabap = "tabap";
    protected static final String billlistap = "billlistap";
    protected static final String TABSELECT = "tabselect";

    private static final String SEARCH_LIST_ORG = "orglist";
    private static final String SEARCH_LIST_TEMP = "templist";
    protected static final String TREEFOCUS_ORG = "orgfocus";
    private static final String TREEFOCUS_TEMP = "tempfocus";
    protected static final String TABINFO_ORG = "orgTabInfo";
    protected static final String TABINFO_TEMP = "tempTabInfo";

    protected final static String GETHASPERMORGIDS = "getHasPermOrgIds";

    /**
     * Values for "combofield"; initComboField sets currentLevel as the starting value.
     */
    protected final static String allsubordinate = "alllevel";
    protected final static String directLevel = "directlevel";
    protected final static String currentLevel = "me";
    protected static final String ID = "id";
    protected static final String NUMBER = "number";
    protected TabInfo tempTabInfo = new TabInfo();

    /**
     * Per-instance cache of member ranges keyed by scheme id, filled on first request by
     * getSchemeMemberRanges and never cleared here.
     */
    protected Map<Long, Map<String, List<IDimensionMember>>> schemeMemberRanges = new HashMap<>(16);

    protected static final String BUSINESSMODEL = "businessmodel";

    protected static final String RPTSCHEME = "rptscheme";

    protected final static String ID_SUFFIX = "_id";

    /**
     * Localized "success" status text used when writing operation logs.
     */
    protected String getOperationStstusSuccess() {

        return ResManager.loadKDString("成功", "ArticulationCheckBaseListPlugin_2", "epm-emr-formplugin");
    }

    protected String getOperationStstusFail() {

        return ResManager.loadKDString("失败", "ArticulationCheckBaseListPlugin_3", "epm-emr-formplugin");
    }

    /**
     * Wires the tree click listener and the search box's Enter listener once the controls exist.
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeView tempTreeView = this.getControl("treeviewap");
        tempTreeView.addTreeNodeClickListener(this);
        addSearchCtrlListener();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("searchbefore", "searchnext");
        addBasedataListener(RPTSCHEME, BUSINESSMODEL);
    }


    /**
     * Only handles an empty search text: it clears the cached template search list and shows a
     * hint. Non-empty text causes no action in this listener.
     */
    private void addSearchCtrlListener() {
        Search templatesearchap = this.getControl("templatesearchap");
        templatesearchap.addEnterListener((SearchEnterEvent evt) -> {
            if (StringUtils.isEmpty(evt.getText())) {
                this.getPageCache().put(SEARCH_LIST_TEMP, null);
                this.getView().showTipNotification(getMEMBER_NOINPUT());
            }
        });
    }

    /**
     * Enforces the picker order model → business model → scheme. If the prerequisite is empty (id
     * 0), it shows an error and cancels the F7. For example, opening the scheme picker with no
     * business model gives getBusinessModelId() == 0, so the picker stays closed.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        Object source = event.getSource();
        if (source instanceof Control) {
            String key = ((Control) source).getKey();
            switch (key) {
                case RPTSCHEME:
                    long businessModelId = this.getBusinessModelId();
                    if (businessModelId == 0L) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请先选择“业务模型”。", "ArticulationCheckBaseListPlugin_1", "epm-emr-formplugin"));
                        event.setCancel(true);
                        return;
                    }
                    event.getCustomQFilters().add(this.getSchemeFilter(businessModelId));
                    break;
                case BUSINESSMODEL:
                    long modelId = this.getModelId();
                    if (modelId == 0L) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请先选择“体系”。", "BaseArticulationCheckListPlugin_1", "epm-emr-formplugin"));
                        event.setCancel(true);
                        return;
                    }
                    // Business models are limited to those of the currently selected model.
                    event.getCustomQFilters().add(new QFilter("model", QCP.equals, modelId));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 报表方案过滤
     *
     * @param businessModelId 业务模型id
     * @return 过滤条件
     */
    private QFilter getSchemeFilter(long businessModelId) {
        QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
        filter.and(new QFilter("status", QCP.not_equals, "2"));
        Collection<Long> allBizRecords = ReportPermTreeHelper.getSchemesWithPerm(this.getModelId(), DataPermTypeEnum.READ_WRITE, null);
        if (allBizRecords != null) {
            filter.and("id", QCP.in, allBizRecords);
        }
        List<Long> doMainList = new ArrayList<>(10);
        doMainList.add(businessModelId);
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(this.getModelId());
        Collection<BizModelBean> bizModelCollection = epbsModelCache.getBizModelCollection();
        bizModelCollection.stream().filter(biz -> biz.getBizModelDomainId() == businessModelId).forEach(k -> doMainList.add(k.getId()));
        filter.and("bizmodelid", QCP.in, doMainList);
        return filter;
    }

    /**
     * Returns 0 when the field is empty; beforeF7Select treats 0 as "not chosen".
     */
    private long getBusinessModelId() {
        DynamicObject value = (DynamicObject) this.getModel().getValue(BUSINESSMODEL);
        return value == null ? 0L : LongUtil.toLong(value.getPkValue());
    }

    /**
     * Logs with an empty operation code and the given status text as the message.
     */
    protected void writeOperationLog(String operationNameDisplay, String operationStstusSuccess) {
        this.writeLog(new OpCodeInfo("", operationNameDisplay), new MultiLangEnumBridge(operationStstusSuccess));
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (this.getModelId() != 0) {
            this.initLeftTree();
        }
        this.refreshBillList();
    }

    /*
     * 获取自身以上的所有组织节点，不包含自己
     */
    private Set<Long> getParentNodeId(MemberBean child) {
        Set<Long> parentSet = Sets.newHashSetWithExpectedSize(16);
        MemberBean parent = child.getParent();
        while (parent != null) {
            parentSet.add(parent.getId());
            parent = parent.getParent();
        }
        return parentSet;
    }


    /**
     * 初始化左侧模板树，并刷新右侧清单
     */
    public void initLeftTree() {
        //默认执行模板的，默认为模板树的根节点
        initTemplateTree(new ArrayList<>());
        //刷新右侧清单
        this.refreshBillList();
    }

    /**
     * 获取组织和模板的显示方式
     *
     * @return
     */
    private ShowTypeEnum getShowTypeEnum(boolean isEntity) {
        ShowTypeEnum showTypeEnum = ShowTypeEnum.NUMNAME;
        String showType = getPageCache().get(getShowTypeCacheKey(isEntity));
        if (StringUtils.isNotEmpty(showType)) {
            showTypeEnum = ShowTypeEnum.getShowTypeByValue(showType);
        }
        return showTypeEnum;
    }

    private String getShowTypeCacheKey(boolean isEntity) {
        return isEntity ? SHOWTYPE_ORG : SHOWTYPE_TEMP;
    }


    /**
     * Results are memoized per scheme id. A null or invalid id gets a fresh empty map that is not
     * cached.
     */
    public Map<String, List<IDimensionMember>> getSchemeMemberRanges(Long schemeId) {
        if (IDUtils.isNotNull(schemeId)) {
            return schemeMemberRanges.computeIfAbsent(schemeId, f -> ReportSchemeProvider.getMemberRanges(schemeId));
        } else {
            return new HashMap<>(16);
        }

    }

    /**
     * 返回要显示的模板目录
     * 根据报表方案模板分组找到所有绑定的报表模板，所有模板所属分组
     *
     * @param templateIds
     * @return
     */
    protected Set<String> getTemplateCatalogNumbers(Set<Long> templateIds) {
        Set<String> catalogNums = new HashSet<>(16);
        catalogNums.add("root");
        DynamicObjectCollection col = QueryServiceHelper.query("emr_templateentity", "id,templatecatalog.longnumber", new QFilter[]{new QFilter("id", QCP.in, templateIds)});
        for (DynamicObject object : col) {
            for (String s : object.getString("templatecatalog.longnumber").split("\\.")) {
                catalogNums.add(s);
            }
        }
        return catalogNums;
    }

    /**
     * 初始化左侧模板树
     *
     * @param selectNodeIds 默认勾选
     */
    private void initTemplateTree(Collection<String> selectNodeIds) {
        TreeView treeView = this.getControl("treeviewap");
        treeView.deleteAllNodes();
        Object business = this.getModelValue(BUSINESSMODEL);//业务模型
        if (!(business instanceof DynamicObject)) {
            return;
        }
        long rptId = this.getSchemeId();
        if (rptId == 0L) {
            return;
        }
        List<Long> templateGroupsIds = ReportSchemeProvider.getSchemeTemplateGroups(rptId);
        // Stores the scheme's template group ids as JSON in the page cache under
        // "templatgroupids".
        getPageCache().put("templatgroupids", JSONUtils.toString(templateGroupsIds));
        QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
        //根据方案模板分组找到所有绑定的报表模板
        filter.and(new QFilter("group", QCP.in, templateGroupsIds));
        DynamicObjectCollection col = QueryServiceHelper.query("emr_templateentity", "id", filter.toArray());
        // Collects the ids of the model's templates that belong to the scheme's groups. These ids
        // restrict both the catalog folders and the template leaves.
        Set<Long> templateIds = col.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Catalog folders are limited to the ancestors of the selected templates, plus the root.
        QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId())
                .and("number", QCP.in, this.getTemplateCatalogNumbers(templateIds));
        TplTreeF7Context tplTreeContext = new TplTreeF7Context("emr_templatecatalog");
        tplTreeContext.setOrderby("sequence");
        tplTreeContext.setTplEntityNumber("emr_templateentity");
        tplTreeContext.setqFilters(qFilter.toArray());
        tplTreeContext.setEntityQfilter(new QFilter("id", QCP.in, templateIds));
        // Turns off multi-selection for the template tree.
        tplTreeContext.addTreeBooleanProp(false, TreePropEnum.TREEVIEW_Multi);
        tplTreeContext.setShowTypeEnum(getShowTypeEnum(false));
        VersionTplTreeBuilder treeBuilder = new VersionTplTreeBuilder(tplTreeContext);
        //构造模板树
        treeBuilder.buildTree(treeView);
        // When the builder leaves a focused node, a cached "templateActiveId" wins and that node
        // is refocused if it still exists. Without a cached id, the builder's focus node id and
        // text are recorded in both the page cache and the user's saved preferences.
        if (treeView.getTreeState() != null && treeView.getTreeState().getFocusNode() != null) {
            String cache = getCacheDefault("templateActiveId", "");
            if (StringUtils.isNotBlank(cache)) {
                TreeNode node = treeBuilder.getRoot();
                TreeNode cacheNode = EmrEditReportHelper.getTreeNode(node, cache);
                if (cacheNode != null) {
                    treeView.focusNode(cacheNode);
                }
            } else {
                Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
                this.getPageCache().put("templateActiveId", (String) focusNode.getOrDefault("id", ""));
                this.setUserMemory("templateActiveId", (String) focusNode.getOrDefault("id", ""));
                this.getPageCache().put("templateActiveName", (String) focusNode.getOrDefault("text", ""));
                this.setUserMemory("templateActiveName", (String) focusNode.getOrDefault("text", ""));
            }
        }
        // Checks the requested nodes by looking each id up under the built root.
        if (CollectionUtils.isNotEmpty(selectNodeIds)) {
            //加上勾选默认选中
            List<TreeNode> treeNodes = selectNodeIds.stream().map(e -> treeBuilder.getRoot().getTreeNode(e)).collect(Collectors.toList());
            treeView.checkNodes(treeNodes);
        }


        // Caches the built tree's node data under "template_tree" for later lookups on this page.
        F7TreeUtils.cacheTreeNodeData(this.getPageCache(), "template_tree", treeBuilder.getRoot());

        //初始化时触发一个模板树单击事件
        treeView.treeNodeClick(treeBuilder.getRoot().getParentid(), treeBuilder.getRoot().getId());

    }

    /**
     * Merges one key into the user's "dimvals" JSON, creating it when absent, then saves and
     * caches it. It does nothing when the user has no memory bean.
     */
    private void setUserMemory(String dimNumber, String memberId) {
        UserMemoryBean bean = this.getUserMemoryBean();
        if (bean != null) {
            JSONObject json = bean.getSrcJson("dimvals");
            if (json == null) {
                json = new JSONObject();
            }
            json.put(dimNumber, memberId);
            bean.replaceJson("dimvals", json);
            UserQuerySelectHelper.saveAndCache(bean, this.getView().getPageCache());
        }
    }

    /**
     * 取默认值
     *
     * @param key 缓存key，即维度编码
     * @return
     */
    protected String getCacheDefault(String key, String dft) {
        String v = this.getPageCache().get(key);
        return StringUtils.isBlank(v) ? dft : v;
    }

    /**
     * 取主维度，用于清单查询条件的默认值
     *
     * @return
     */
    private String getMainDim() {
        Long rptId = this.getSchemeId();
        if (rptId == 0) {
            return null;
        }
        LinkedHashMap<String, String> map = ReportSchemeProvider.getReportRecordDimMap(rptId);
        if (map.isEmpty()) {
            return null;
        }
        String mainDim = map.keySet().stream().findFirst().get();
        return mainDim;
    }

    /**
     * Any failure to read or convert the field yields 0, which callers treat as "no scheme".
     */
    private long getSchemeId() {
        long schemeId = 0;
        try {
            schemeId = NumberUtil.toLong(this.getModel().getValue("rptscheme_id"));
        } catch (Exception ignore) {
        }
        return schemeId;
    }

    /**
     * 筛选条件单据视图维度值，作为业务数据清单查询条件缺省值
     *
     * @return
     */
    private Long getViewId() {
        Map<String, ReportAreaDimInfo> areaDimInfoMap = getReportListDimInfos();
        if (MapUtils.isNotEmpty(areaDimInfoMap)) {
            String metaDataEntity = this.getMetaDataEntity();
            Optional<String> first = areaDimInfoMap.keySet().stream()
                    .filter(key -> key.contains(metaDataEntity)).findFirst();
            if (first.isPresent()) {
                ReportAreaDimInfo areaDimInfo = areaDimInfoMap.get(first.get());
                if (areaDimInfo != null && areaDimInfo.getDimMember() != null) {
                    return areaDimInfo.getDimMember().getId();
                }
            }
        }
        return 0L;
    }

    /**
     * 预置维度的维度成员
     *
     * @return
     */
    private Map<String, ReportAreaDimInfo> getReportListDimInfos() {
        // Returns an empty map, so getViewId falls through to 0L.
        return new HashMap<>(16);
    }

    private String getMetaDataEntity() {
        return getMetaDataEntity(this.getView(), "epbs_struct_view");
    }

    /**
     * Intentionally empty override; the click listeners registered for the search buttons do
     * nothing here.
     */
    @Override
    public void click(EventObject evt) {

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String selectedNodeId = (String) evt.getNodeId();
        if (selectedNodeId.isEmpty()) {
            return;
        }

        treeNodeClickCache(selectedNodeId);

    }

    /**
     * Matches records on the current model, business model and scheme ids as read from the form
     * fields.
     */
    protected QFilter buildFilter() {
        return new QFilter("model", QCP.equals, getModelId())
                .and(BUSINESSMODEL, QCP.equals, getModelValue(BUSINESSMODEL + "_id")).and(RPTSCHEME, QCP.equals, getModelValue(RPTSCHEME + "_id"));
    }

    /**
     * Records the clicked node as the active template before refreshing, so the refreshed list can
     * read the new selection.
     */
    private void treeNodeClickCache(String selectedNodeId) {
        String treeKey = "templateActiveId";


        this.getPageCache().put(treeKey, selectedNodeId);
        this.refreshBillList();

    }

    /**
     * 刷新界面清单
     */
    public void refreshBillList() {
        BillList billList = getView().getControl("billlistap");
        billList.clearSelection();
        this.billListOrderBy(billList);
        billList.setFilter(new QFilter("model", QCP.equals, getModelId()).and(this.getQFilter()));
        billList.refresh();
    }

    /**
     * Hook for subclasses to set the list's ordering; it does nothing by default.
     */
    public void billListOrderBy(BillList billList) {

    }

    /**
     * Default list criteria: the current model only.
     */
    public QFilter getQFilter() {
        long modelId = getModelId();
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        return qFilter;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "showorgtype":
                String showOrgType = (String) getModel().getValue("showorgtype");
                getPageCache().put(SHOWTYPE_ORG, showOrgType);
                initLeftTree();
                break;
            case "showtmptype":
                String showTmpType = (String) getModel().getValue("showtmptype");
                getPageCache().put(SHOWTYPE_TEMP, showTmpType);
                initLeftTree();
                break;
            case "model":
                // The thread-cache key is the class name followed by "listfilter".
                ThreadCache.remove(getClass().getName() + "listfilter");
                if (this.getModel().getValue(this.getModelSign()) != null) {
                    getPageCache().remove(NODE_SELECT_TEMPID);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Sets "combofield" between beginInit and endInit, the model's initialization mode, so it is
     * applied as an initial value rather than as a user edit.
     */
    protected void initComboField() {
        IDataModel iDataModel = this.getView().getModel();
        iDataModel.beginInit();
        this.getModel().setValue("combofield", currentLevel);
        iDataModel.endInit();
    }

    /**
     * Serializable holder for a tab's selected id and name, plus whether the root is selected
     * (true until updated).
     */
    static class TabInfo implements Serializable {

        private static final long serialVersionUID = 1L;
        protected String rootName = ResManager.loadKDString("模板分类", "AbstractChkListPlugin_6", "fi-bcm-formplugin");
        private long id;
        protected String name;

        /**
         * Returns the same localized root label as the rootName field.
         */
        public static String getRootName() {
            return ResManager.loadKDString("模板分类", "AbstractChkListPlugin_6", "fi-bcm-formplugin");
        }

        private boolean ifSelectRoot = true;

        /**
         * Sets id, name and root flag together, so the three stay consistent.
         */
        void updateTabInfo(long id, String name, boolean ifSelectRoot) {
            this.id = id;
            this.name = name;
            this.ifSelectRoot = ifSelectRoot;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isIfSelectRoot() {
            return ifSelectRoot;
        }

        public void setIfSelectRoot(boolean ifSelectRoot) {
            this.ifSelectRoot = ifSelectRoot;
        }
    }

    /**
     * Joins number, name and status with commas into a single log message. For example, "T01",
     * "Sheet" and "Success" become "T01,Sheet,Success".
     */
    protected void writeOperationLog(String operationView, String number, String name, String operationStstusSuccess) {
        this.writeLog(new OpCodeInfo("", operationView), new MultiLangEnumBridge(String.format("%s,%s,%s", number, name, operationStstusSuccess)));
    }

    /**
     * Localized hint shown when Enter is pressed with an empty search box.
     */
    private String getMEMBER_NOINPUT() {
        return ResManager.loadKDString("请输入编码或名称后按回车键。", "MessageConstant_2", "fi-bcm-common");
    }
}
