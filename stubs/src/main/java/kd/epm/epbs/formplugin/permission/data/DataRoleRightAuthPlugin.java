// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the data permission assignment page (permission tabs, one row per granted member set).
// The left tree holds the auth set of the model (dimensions and business models added through their auth-set F7 lists); a node click shows the
// permission tabs of the node, btn_save stores them (epbs_datapermassign), and a node shown again reads them back.
package kd.epm.epbs.formplugin.permission.data;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.authset.DataPermAssignPluginService;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;
import kd.epm.epbs.business.permission.bean.PermMemberBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.enums.AuthBizTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.permission.data.authset.IAuthSetF7Plugin;

public class DataRoleRightAuthPlugin extends AbstractBaseFormPlugin implements TabSelectListener, TreeNodeClickListener {

    public static final String ENTRY = "entryentity";
    public static final String FIRST_TAB = "tabap";
    public static final String DIM_COLUMN = "number_dim";
    private static final String CUR_TAB = "cur_first_tab";
    private static final String CUR_BEAN = "cur_tab_bean";
    public static final String TREE = "treeviewap";
    private static final String CUR_NODE = "cur_node";
    /** The auth set of a model: the dimensions and business models whose data permission is assigned (the left tree). */
    private static final String AUTH_SET = "epbs_dataauthset";
    /** The permission tabs of a node (the TabManager of a first-level tab, serialized). */
    private static final String PERM = "epbs_datapermassign";
    private final TabManagerHelper tabManagerHelper = new TabManagerHelper();

    /** Reads the tabs of a first-level tab, kept serialized in the page cache under the tab key. */
    public static class TabManagerHelper {
        public TabManager<TabInfo<TabManagerBean>> getTabManager(IPageCache cache, String firstLevelTab) {
            String data = cache.get(firstLevelTab);
            return data == null ? new TabManager<>() : ObjectSerialUtil.deSerializedBytes(data);
        }
    }

    public TabManagerHelper getTabManagerHelper() {
        return tabManagerHelper;
    }

    public IPageCache getCache() {
        return getPageCache();
    }

    protected DataPermAssignPluginService initService() {
        return new DataPermAssignPluginService();
    }

    /** The entity of the node chosen in the left tree of the opener. */
    protected String getSelectLeftEntityNumber() {
        return (String) getFormCustomParam("leftEntityNumber");
    }

    /** The business model of the node chosen in the left tree of the opener. */
    protected Long getSelectLeftBizModelId() {
        Object id = getFormCustomParam("leftBizModelId");
        return id == null ? 0L : Long.valueOf(id.toString());
    }

    protected AuthTypeEnum getAuthType() {
        Object type = getFormCustomParam("authType");
        for (AuthTypeEnum e : AuthTypeEnum.values()) {
            if (String.valueOf(e.getType()).equals(String.valueOf(type))) {
                return e;
            }
        }
        return AuthTypeEnum.values()[0];
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = getControl(FIRST_TAB);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        TreeView tree = getControl(TREE);
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
        addItemClickListeners("toolbarap");
        // a member column's cell is clicked to pick its members
        for (int i = 0; getModel().getProperty(DIM_COLUMN + i) != null; i++) {
            addClickListeners(DIM_COLUMN + i);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initAftercreateNewData();
        refreshTree();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (getModelSign().equals(e.getProperty().getName())) {
            refreshTree();
        }
    }

    /** A node per dimension or business model of the model's auth set, its id "<entity>|<number>". */
    protected void refreshTree() {
        TreeView tree = getControl(TREE);
        if (tree == null) {
            return;
        }
        tree.deleteAllNodes();
        tree.addNode(new TreeNode("", "0", "全部"));
        for (DynamicObject r : QueryServiceHelper.query(AUTH_SET, "entitynumber,number,name", new QFilter[] {new QFilter("model", "=", getModelId())})) {
            tree.addNode(new TreeNode("0", r.getString("entitynumber") + "|" + r.getString("number"), r.getString("name")));
        }
    }

    /** btn_adddim and btn_addbizmodel open the auth-set F7 list of the model's dimensions or business models, btn_save stores the node shown. */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_adddim".equals(evt.getItemKey()) || "btn_addbizmodel".equals(evt.getItemKey())) {
            boolean bizModels = "btn_addbizmodel".equals(evt.getItemKey());
            String entity = bizModels ? getMetaDataEntity(getView(), "epbs_bizmodel") : "epbs_dimension";
            AuthBizBean set = new AuthBizBean(entity);
            for (DynamicObject r : QueryServiceHelper.query(AUTH_SET, "entitynumber,number", new QFilter[] {new QFilter("model", "=", getModelId())})) {
                DynamicObject rec = entity.equals(r.getString("entitynumber")) != bizModels ? null : QueryServiceHelper.queryOne(entity, "id,name",
                        new QFilter[] {new QFilter("model", "=", getModelId()), new QFilter("number", "=", r.getString("number"))});
                if (rec != null) {
                    set.getDatas().put(rec.getLong("id"), rec.getString("name"));
                }
            }
            ListShowParameter p = new ListShowParameter();
            p.setFormId(getMetaDataEntity(getView(), bizModels ? "epbs_bizmodelauthsetf7" : "epbs_dimensionauthsetf7"));
            p.setBillFormId(entity);
            p.getOpenStyle().setShowType(ShowType.Modal);
            p.setCustomParam("model", getModelId());
            p.setCustomParam(IAuthSetF7Plugin.IS_SOURCE, false);
            p.setCustomParam("authsetvalues", ObjectSerialUtil.toByteSerialized(new TabInfo<>(entity, set)));
            p.setCloseCallBack(new CloseCallBack(this, "authset"));
            getView().showForm(p);
        } else if ("btn_save".equals(evt.getItemKey()) && saveNode()) {
            getView().showSuccessNotification("保存成功。");
        }
    }

    /** The records picked in an auth-set F7 join the auth set. */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("authset".equals(e.getActionId()) && e.getReturnData() instanceof java.util.Collection) {
            for (AuthSetDetailBean bean : (java.util.Collection<AuthSetDetailBean>) e.getReturnData()) {
                QFilter[] node = {new QFilter("model", "=", getModelId()), new QFilter("entitynumber", "=", bean.getEntityNumber()),
                        new QFilter("number", "=", bean.getDimNumber())};
                if (!QueryServiceHelper.exists(AUTH_SET, node)) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject(AUTH_SET);
                    row.set("model", getModelId());
                    row.set("entitynumber", bean.getEntityNumber());
                    row.set("number", bean.getDimNumber());
                    row.set("name", bean.getName());
                    SaveServiceHelper.save(new DynamicObject[] {row});
                }
            }
            refreshTree();
        }
    }

    /** The node shown is stored, then the node clicked is shown with its stored tabs (new ones when it has none), as the page opens on it. */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String node = String.valueOf(evt.getNodeId());
        if (!node.contains("|") || !saveNode()) {
            return;
        }
        String entity = node.substring(0, node.indexOf('|'));
        String number = node.substring(node.indexOf('|') + 1);
        DynamicObject set = QueryServiceHelper.queryOne(AUTH_SET, "name", new QFilter[] {new QFilter("model", "=", getModelId()),
                new QFilter("entitynumber", "=", entity), new QFilter("number", "=", number)});
        DynamicObject bizModel = !entity.equals(getMetaDataEntity(getView(), "epbs_bizmodel")) ? null
                : QueryServiceHelper.queryOne(entity, "id", new QFilter[] {new QFilter("model", "=", getModelId()), new QFilter("number", "=", number)});
        FormShowParameter p = getView().getFormShowParameter();
        p.setCustomParam("leftEntityNumber", entity);
        p.setCustomParam("leftBizModelId", bizModel == null ? 0L : bizModel.getLong("id"));
        getPageCache().put(CUR_NODE, node);
        getPageCache().remove(CUR_TAB);
        getPageCache().remove(CUR_BEAN);
        String first = null;
        for (AuthBizTypeEnum type : initService().getBizTypeEnums()) {
            String tab = tabKey(type);
            DynamicObject stored = QueryServiceHelper.queryOne(PERM, "tabs", permFilter(node, tab));
            TabManager<TabInfo<TabManagerBean>> tabs = new TabManager<>();
            if (stored == null && type != AuthBizTypeEnum.BIZ) {
                AuthTypeEnum auth = type == AuthBizTypeEnum.REF_MODEL ? AuthTypeEnum.REF_MODEL : AuthTypeEnum.DIM;
                TabManagerBean bean = new TabManagerBean(auth.getType(), auth == AuthTypeEnum.REF_MODEL ? AuthTypeTabEnum.REFMODEL.getBizId() : 0L,
                        GlobalIdUtil.genGlobalLongId());
                bean.getAuthSetRowBean().getDetails().add(new AuthSetDetailBean(entity, number, set == null ? number : set.getString("name")));
                tabs.addTab(new TabInfo<>(tab.substring("tab_".length()) + "_" + number, bean));
            }
            getPageCache().put(tab, stored != null ? stored.getString("tabs") : ObjectSerialUtil.toByteSerialized(tabs));
            first = first == null ? tab : first;
        }
        p.setCustomParam("firstLevelTab", first);
        getView().setVisible(true, "secondcontentflex", "emptyflexpanelap", "refmodelsecondcontentflex");
        initAftercreateNewData();
        afterBindData(new EventObject(getView()));
    }

    private static String tabKey(AuthBizTypeEnum type) {
        return "tab_" + (type == AuthBizTypeEnum.REF_MODEL ? "refmodel" : type.name().toLowerCase(java.util.Locale.ENGLISH));
    }

    private QFilter[] permFilter(String node, String tab) {
        return new QFilter[] {new QFilter("model", "=", getModelId()), new QFilter("node", "=", node), new QFilter("tab", "=", tab)};
    }

    /** Reads the tab shown back into its permission rows and stores the tabs of the node shown; false when the rows did not pass. */
    protected boolean saveNode() {
        String node = getPageCache().get(CUR_NODE);
        if (node == null) {
            return true;
        }
        if (!collectCurrentTab()) {
            return false;
        }
        for (AuthBizTypeEnum type : initService().getBizTypeEnums()) {
            String tab = tabKey(type);
            DynamicObject row = BusinessDataServiceHelper.loadSingle(PERM, "id", permFilter(node, tab));
            row = row != null ? row : BusinessDataServiceHelper.newDynamicObject(PERM);
            row.set("model", getModelId());
            row.set("node", node);
            row.set("tab", tab);
            row.set("tabs", getPageCache().get(tab));
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
        return true;
    }

    /** The permission rows of the first-level tab shown, read back from the page (requestEntryEntityData) into its tabs. */
    private boolean collectCurrentTab() {
        String current = getPageCache().get(CUR_TAB);
        TabManager<TabInfo<TabManagerBean>> tabs = current == null ? null : getTabManagerHelper().getTabManager(getCache(), current);
        if (tabs == null || tabs.getTabs().isEmpty() || tabs.getTabs().get(0).getData() == null) {
            return true;
        }
        if (!requestEntryEntityData(current).apply(tabs.getTabs().get(0).getData())) {
            return false;
        }
        getPageCache().put(current, ObjectSerialUtil.toByteSerialized(tabs));
        return true;
    }

    /** Opens the first-level tab the page was opened on. */
    protected void initAftercreateNewData() {
        String tabKey = (String) getFormCustomParam("firstLevelTab");
        if (tabKey != null) {
            changeFirstLevelTab(tabKey);
        }
    }

    /** Keeps the parameters of the left tree for the next request. */
    protected void changeCacheTree(Map<String, Object> params) {
        getPageCache().put("cacheTree", JSON.toJSONString(params));
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        changeFirstLevelTab(tabSelectEvent.getTabKey());
    }

    /** Reads the rows of the tab being left back into its tabs, then shows the chosen one; false when the rows did not pass. */
    protected boolean changeFirstLevelTab(String tabKey) {
        if (!collectCurrentTab()) {
            return false;
        }
        getPageCache().put(CUR_TAB, tabKey);
        renderSecondLevelTab(tabKey);
        return true;
    }

    /** Shows the first tab of a first-level tab in the entry. */
    protected void renderSecondLevelTab(String firstLevelTabKey) {
        List<TabInfo<TabManagerBean>> tabs = getTabManagerHelper().getTabManager(getCache(), firstLevelTabKey).getTabs();
        if (tabs.isEmpty() || tabs.get(0).getData() == null) {
            return;
        }
        TabManagerBean data = tabs.get(0).getData();
        formatFillDatas(data);
        getPageCache().put(CUR_BEAN, ObjectSerialUtil.toByteSerialized(data));
        fillEntryEntity(data);
    }

    /** Brings the rows of a tab up to date before they are shown (member names and views); the rows keep the names they were given. */
    protected void formatFillDatas(TabManagerBean tab) {
    }

    /** One entry row per permission row, one column per member. */
    protected void fillEntryEntity(TabManagerBean data) {
        getModel().deleteEntryData(ENTRY);
        for (TabRowBean rowBean : data.getTabRowBeans()) {
            int row = getModel().createNewEntryRow(ENTRY);
            List<PermMemberBean> beans = rowBean.getPermMemberBeanList();
            for (int col = 0; beans != null && col < beans.size(); col++) {
                if (beans.get(col) instanceof PermDimMemberBean) {
                    fillEntryRowValue((PermDimMemberBean) beans.get(col), col, row);
                }
            }
        }
    }

    /** Writes a member into a column of an entry row. */
    protected void fillEntryRowValue(PermDimMemberBean bean, int colIndex, int rowIndex) {
        getModel().setValue(DIM_COLUMN + colIndex, bean.getName(), rowIndex);
        getModel().setValue("range_dim" + colIndex, bean.getScope(), rowIndex);
        getModel().setValue("memberid_dim" + colIndex, bean.getMemberid(), rowIndex);
    }

    /** Reads the entry rows back into the tab's permission rows; false stops leaving the tab. */
    protected Function<TabManagerBean, Boolean> requestEntryEntityData(String firstLevelTab) {
        return data -> {
            if (data.getTabRowBeans() != null) {
                data.getTabRowBeans().clear();
            }
            int cols = data.getAuthSetRowBean().getDetails().size();
            for (int row = 0; row < getModel().getEntryRowCount(ENTRY); row++) {
                TabRowBean rowBean = new TabRowBean(data.getGroupId(), GlobalIdUtil.genGlobalLongId());
                for (int col = 0; col < cols; col++) {
                    Object memberId = getModel().getValue("memberid_dim" + col, row);
                    if (memberId != null) {
                        PermDimMemberBean bean = new PermDimMemberBean();
                        bean.setName((String) getModel().getValue(DIM_COLUMN + col, row));
                        bean.setMemberid(memberId.toString());
                        Object scope = getModel().getValue("range_dim" + col, row);
                        bean.setScope(scope == null ? 0 : Integer.parseInt(scope.toString()));
                        rowBean.addPermMemberBean(bean);
                    }
                }
                data.addTabRowBean(rowBean);
            }
            return true;
        };
    }

    /** Which columns the entry shows for a tab; every column of the tab's dimensions by default. */
    protected void customColumn(TabManagerBean bean, AuthTypeTabEnum authTypeTabEnum, List<String> showColumn,
            List<String> hiddenColumn, Map<String, ILocaleString> key2ColumnName) {
        for (int i = 0; i < bean.getAuthSetRowBean().getDetails().size(); i++) {
            showColumn.add(DIM_COLUMN + i);
        }
    }

    /** The column index of a column key such as "number_dim2". */
    protected int getIndex(String key) {
        return Integer.parseInt(key.replaceAll("\\D", ""));
    }

    /** The dimension (or business entity) of a column of the tab shown. */
    protected AuthSetDetailBean getDimNumberMap(int index) {
        TabManagerBean bean = ObjectSerialUtil.deSerializedBytes(getPageCache().get(CUR_BEAN));
        return bean.getAuthSetRowBean().getDetails().get(index);
    }

    /** The first column of a business permission tab holds business records, not members. */
    protected boolean isBizSetColumn(String key) {
        String bean = getPageCache().get(CUR_BEAN);
        return bean != null && getIndex(key) == 0
                && ((TabManagerBean) ObjectSerialUtil.deSerializedBytes(bean)).getAuthType() == AuthTypeEnum.BIZ.getType();
    }
}
