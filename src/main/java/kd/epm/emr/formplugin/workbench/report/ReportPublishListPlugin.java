/*
 * Runs a list page of emr_report_publish records next to a left tree that groups them by cloud,
 * app, menu and second-level menu. The tree is rebuilt from a query of all records whenever new
 * data is created or the refresh button is pressed. Clicking a node stores the node id and its
 * parent id in the page cache, and setFilter turns those ids into a QFilter by reading the id
 * prefix. Before a page is shown, rows are collapsed to one per publish id and the joined template
 * names are kept in a map that packageData reads for the publishcontent column. Deletion goes
 * through a yes/no confirmation whose callback id routes to confirmDelete, and closing the modal
 * edit form refreshes the list.
 */
package kd.epm.emr.formplugin.workbench.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.emr.business.report.helper.ShowOperationMsgHelper;
import kd.epm.emr.business.workbench.report.PublishedMenuHelper;
import kd.epm.emr.common.report.model.EMROperationResult;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 发布菜单列表插件
 */
public class ReportPublishListPlugin extends AbstractEmrBaseListPlugin implements TreeNodeClickListener {
    /** ROOT节点ID */
    public static final String TREE_ROOT_ID = "root";
    // 缓存key，当前选中树节点的父节点ID与当前选中的树节点ID
    public static final String PARENT_TREENODE_ID = "parent_treenode_id";
    /**
     * Both keys are written by treeNodeClick, read by setFilter and removed by initTree, so the
     * list filter follows the last clicked node until the tree is rebuilt.
     */
    public static final String FOCUS_TREENODE_ID = "focus_treenode_id";
    /**
     * 左侧树节点命名规则的一级前缀 bizcloud_
     */
    public static final String BIZCLOUD_PREFIX = "bizcloud_";
    /**
     * 左侧树节点命名规则的二级前缀 bizapp_
     */
    public static final String BIZAPP_PREFIX = "bizapp_";

    /**
     * 左侧树节点命名规则的三级前缀 bizmenu_
     */
    public static final String BIZMENU_PREFIX = "bizmenu_";

    /**
     * 左侧树节点命名规则的四级前缀 bizmenu2_
     */
    public static final String BIZMENU2_PREFIX = "bizmenu2_";


    @Override
    public void initialize() {
        super.initialize();
        // The list calls packageData for each formatted cell, which is where the dynamic text
        // columns get their display values.
        this.getBillList().addPackageDataListener(this::packageData);
        TreeView treeView = this.getTreeView();
        // The form may not contain a lefttree control, so the tree listener is only added when the
        // control exists.
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
    }

    public TreeView getTreeView() {
        return (TreeView) this.getView().getControl("lefttree");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Buttons on the toolbarap toolbar are routed to itemClick, which only acts on the refresh
        // and delete keys.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is first filled here, so it reflects the records that exist when the page
        // opens.
        initTree();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_refresh":
                btnRefresh();
                break;
            case "btn_delete":
                // At least one selected row is required, and nothing is deleted here; the actual
                // delete runs only from confirmCallBack after the user answers Yes.
                ListSelectedRowCollection rows = getSelectedRows();
                if (CollectionUtils.isEmpty(rows)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "ReportPublishListPlugin_1", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("请确认是否删除数据？", "ReportPublishListPlugin_2", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("confirmDelete", this));
                break;
            default:
                break;
        }
    }

    public void btnRefresh() {
        // 初始化快速查询节点
        initTree();
        // 初始化列表中的数据
        this.getBillList().refresh();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Both the callback id and a Yes answer must match, so closing the box or answering No
        // leaves the data untouched.
        if ("confirmDelete".equals(callBackId) && MessageBoxResult.Yes == evt.getResult()) {
            this.confirmDelete();
        }
    }

    /**
     * 确认删除
     */
    public void confirmDelete() {
        // Ids come from the rows still selected when the confirmation closes; with none selected
        // the method returns before any query or delete.
        List<Long> ids = IDUtils.toLongs(this.getSelectedRows().getPrimaryKeyValues());
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        EMROperationResult result = new EMROperationResult();
        QFilter[] idFilters = new QFilter[]{new QFilter("id", "in", ids)};
        // Names are read before the delete because the rows can no longer be queried afterwards;
        // the list's string form, e.g. "[A, B]", becomes the log text.
        List<String> names =QueryServiceHelper.query("emr_report_publish","name",idFilters).stream().map(e->e.getString("name")).collect( Collectors.toList());
        DeleteServiceHelper.delete("emr_report_publish", idFilters);
        // Every selected id is recorded as a success, since the delete call returns nothing that
        // is checked per row.
        result.setSuccessPkIds(new ArrayList(ids));
        result.setBillCount(ids.size());
        if (CollectionUtils.isNotEmpty(result.getSuccessPkIds())) {
            // 记录日志
            writeLog(OperationTypeEnum.DELETE, new MultiLangEnumBridge(names+""));
        }
        // The failure count is the selected row count minus the success count; with 3 rows
        // selected and 3 ids it is 0.
        ShowOperationMsgHelper.showOperationResultMulti(result, ResManager.loadKDString("删除发布菜单", "ReportPublishListPlugin_3", "epm-emr-formplugin", new Object[0]), this.getView(), null, this.getSelectedRows().size() - result.getSuccessPkIds().size(), 5);
        // Rebuilding the tree removes nodes whose last record was deleted and clears the stored
        // node filter before the list reloads.
        btnRefresh();
    }

    /**
     * 列表的超链接点击事件执行
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The cast assumes the click came from the bill list, so the current row carries the
        // publish record's primary key.
        ListSelectedRow currentRow = (ListSelectedRow) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow();
        this.openEditPage(IDUtils.toLong(currentRow.getPrimaryKeyValue()), OperationStatus.EDIT);
        // Cancelling stops the list's default link handling, so only the modal edit page opens.
        args.setCancel(true);
    }

    /**
     * 打开单据页
     *
     * @param id              id
     * @param operationStatus 操作状态
     */
    public void openEditPage(Long id, OperationStatus operationStatus) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("emr_report_publish");
        CloseCallBack closeCallBack = new CloseCallBack(this, "openReportPublish");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        // Without an id no primary key is set, so the form opens with no record loaded.
        if (IDUtils.isNotNull(id)) {
            showParameter.setPkId(id);
        }
        showParameter.setStatus(operationStatus);
        this.getView().showForm(showParameter);
    }

    /**
     * 发布菜单编辑页关闭后回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        BillList billList = this.getBillList();
        // The list reloads on every close of the edit form, whether or not anything was saved.
        billList.refresh();
    }

    /**
     * 初始化树视图
     */
    public void initTree() {
        TreeView treeView = this.getTreeView();
        if (treeView != null) {
            // Old nodes are removed first, otherwise each refresh would add a second copy of the
            // tree.
            treeView.deleteAllNodes();
            // 构建树
            TreeNode root = buildTree();
            // 添加到树
            treeView.addNode(root);
            // After a rebuild the focus goes to the root, and the node that was clicked before is
            // removed from the page cache.
            treeView.focusNode(root);
            // With both keys gone, setFilter adds no tree filter, so the next refresh shows all
            // records.
            getPageCache().remove(FOCUS_TREENODE_ID);
            getPageCache().remove(PARENT_TREENODE_ID);
        }
    }

    public TreeNode buildTree() {
        TreeNode root = new TreeNode("", TREE_ROOT_ID, ResManager.loadKDString("全部", "ReportPublishListPlugin_4", "epm-emr-formplugin", new Object[0]));
        root.setIsOpened(true);
        // A null filter reads every publish record, one row per result, to collect all cloud, app
        // and menu values.
        DynamicObjectCollection col = QueryServiceHelper.query("emr_report_publish", "bizcloud.id,bizcloud.number,bizcloud.name,bizapp.id,bizapp.number,bizapp.name,bizmenu,bizmenu2", null);
        Map<String, TreeNode> cacheMap = new HashMap<>();
        // Nodes are cached by id so that records sharing a cloud, app or menu reuse one node; e.g.
        // two records under cloud 1 and app 5 with menus m1 and m2 give one bizcloud_1 node, one
        // bizapp_5 node and two bizmenu nodes.
        cacheMap.put(TREE_ROOT_ID, root);
        if (CollectionUtils.isNotEmpty(col)) {
            for (DynamicObject obj : col) {
                if (obj == null) {
                    continue;
                }
                String cloudId = obj.getString("bizcloud.id");
                String bizAppId = obj.getString("bizapp.id");
                String bizMenu = obj.getString("bizmenu");
                String bizMenu2 = obj.getString("bizmenu2");
                // A record without a cloud is left out of the tree, together with its app and
                // menus.
                if (StringUtils.isBlank(cloudId)) {
                    continue;
                }
                TreeNode cloudNode = null;
                TreeNode appNode = null;
                TreeNode menuNode = null;

                //1、添加管理云
                cloudNode = this.getTreeNode(cacheMap, root.getId(), BIZCLOUD_PREFIX + cloudId, obj.getString("bizcloud.name"));
                //2、添加业务应用
                if (cloudNode != null && StringUtils.isNotEmpty(bizAppId)) {
                    // Each level is built only if the level above exists and its own value is
                    // present, so a record stops at its first missing level.
                    appNode = this.getTreeNode(cacheMap, cloudNode.getId(), BIZAPP_PREFIX + bizAppId, obj.getString("bizapp.name"));
                }
                //3、添加业务菜单
                if (appNode != null && StringUtils.isNotEmpty(bizMenu)) {
                    // Menu names are looked up through the app's menu definition by app id and
                    // menu id; when no name is found the node name is null.
                    menuNode = this.getTreeNode(cacheMap, appNode.getId(), BIZMENU_PREFIX + bizMenu, getMenuName(bizAppId, obj.getString("bizmenu")));
                }
                //4、添加业务二级菜单
                if (menuNode != null && StringUtils.isNotEmpty(bizMenu2)) {
                    this.getTreeNode(cacheMap, menuNode.getId(), BIZMENU2_PREFIX + bizMenu2, getMenuName(bizAppId, obj.getString("bizmenu2")));
                }
            }
        }
        return root;
    }

    /**
     * 根据id 查询名称
     */
    public String getMenuName(String appId, String menuId) {
        // A missing menu, or a menu without a name, yields null instead of an exception.
        AppMenuElement appMenuInfo = BizAppServiceHelp.getAppMenuById(appId, menuId);
        if (appMenuInfo != null && appMenuInfo.getName() != null) {
            return appMenuInfo.getName().getLocaleValue();
        }
        return null;
    }

    /**
     * 获取treenode节点对象
     */
    public TreeNode getTreeNode(Map<String, TreeNode> cacheMap, String parentId, String id, String name) {
        // Returning null for a blank id makes buildTree skip this level and all levels beneath it.
        if (StringUtils.isBlank(parentId) || StringUtils.isBlank(id)) {
            return null;
        }
        // A null map is tolerated: the node is still created, but it is neither cached nor
        // attached to a parent.
        TreeNode treeNode = (TreeNode) (cacheMap != null ? cacheMap.get(id) : null);
        TreeNode parentNode = (TreeNode) (cacheMap != null ? cacheMap.get(parentId) : null);
        if (treeNode == null) {
            treeNode = new TreeNode(parentId, id, name);
            if (cacheMap != null) {
                cacheMap.put(id, treeNode);
            }
        }
        // The child check keeps a cached node from being added to the same parent again when a
        // later record reaches it.
        if (parentNode != null && treeNode != null && parentNode.getTreeNode(treeNode.getId()) == null) {
            parentNode.addChild(treeNode);
        }
        return treeNode;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Storing the ids before the refresh matters because the refresh calls setFilter, which
        // reads them back from the page cache.
        getPageCache().put(FOCUS_TREENODE_ID, (String) evt.getNodeId());
        getPageCache().put(PARENT_TREENODE_ID, (String) evt.getParentNodeId());
        refreshList();
    }

    protected void refreshList() {
        refreshList(true);
    }

    protected void refreshList(boolean clearSelection) {

        BillList billList = getBillList();
        // Selections made under the previous node are cleared so they do not carry over to rows
        // that the new filter hides.
        if (clearSelection)
            billList.clearSelection();

        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The root node id matches no prefix, so clicking it yields no filter and lists all
        // records.
        QFilter filter = getListFilter(getPageCache().get(PARENT_TREENODE_ID),getPageCache().get(FOCUS_TREENODE_ID));
        if (filter != null)
            e.getQFilters().add(filter);

        // Newest records are listed first.
        e.setOrderBy("createtime desc");
    }

    /**
     * 查询发布菜单的条件
     */
    public QFilter getListFilter(String parentNodeId, String nodeId) {
        QFilter qFilter = null;
        if (StringUtils.isNotEmpty(nodeId)){
            // The prefix shows the node's level; bizmenu2_ ids do not start with bizmenu_ because
            // the ninth character differs, so each id matches one branch only.
            if (nodeId.startsWith(BIZCLOUD_PREFIX)){
                qFilter = new QFilter("bizcloud.id","=",nodeId.substring(BIZCLOUD_PREFIX.length()));
            }else if (nodeId.startsWith(BIZAPP_PREFIX)){
                qFilter = new QFilter("bizapp.id","=",nodeId.substring(BIZAPP_PREFIX.length()));
                // The parent id narrows the match to the clicked branch; e.g. node bizapp_42 under
                // bizcloud_7 gives bizapp.id = 42 and bizcloud.id = 7.
                if(StringUtils.isNotEmpty(parentNodeId) && parentNodeId.startsWith(BIZCLOUD_PREFIX)){
                    qFilter.and("bizcloud.id","=",parentNodeId.substring(BIZCLOUD_PREFIX.length()));
                }
            }else if (nodeId.startsWith(BIZMENU_PREFIX)){
                qFilter = new QFilter("bizmenu","=",nodeId.substring(BIZMENU_PREFIX.length()));
                if(StringUtils.isNotEmpty(parentNodeId) && parentNodeId.startsWith(BIZAPP_PREFIX)){
                    qFilter.and("bizapp.id","=",parentNodeId.substring(BIZAPP_PREFIX.length()));;
                }
            }else if (nodeId.startsWith(BIZMENU2_PREFIX)){
                qFilter = new QFilter("bizmenu2","=",nodeId.substring(BIZMENU2_PREFIX.length()));
                if(StringUtils.isNotEmpty(parentNodeId) && parentNodeId.startsWith(BIZMENU_PREFIX)){
                    qFilter.and("bizmenu","=",parentNodeId.substring(BIZMENU_PREFIX.length()));;
                }
            }
        }
        return qFilter;
    }

    /**
     * Maps a publish id to its comma-joined template names; filled in beforePackageData and read
     * in packageData, with entries overwritten when the same id appears again.
     */
    private Map<Long,String> publishTemplates = new HashMap<>(16);
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);

        List<DynamicObject> mergedList = new ArrayList<>();
        DynamicObjectCollection pageData = e.getPageData();
        if (pageData != null){
            // The page holds one row per template entry, so one publish id can repeat; the
            // LinkedHashMap keeps the page order, e.g. rows (1,T1),(1,T2),(2,T3) become ids 1 and
            // 2 with names "T1,T2" and "T3".
            Map<Long, List<DynamicObject>> groupByPublishId = pageData.stream().collect(Collectors.groupingBy(obj -> obj.getLong("id"), LinkedHashMap::new, Collectors.toList()));
            for (Map.Entry<Long, List<DynamicObject>> entry : groupByPublishId.entrySet()) {
                if(CollectionUtils.isNotEmpty(entry.getValue())){
                    DynamicObject publishObj = entry.getValue().get(0);
                    mergedList.add(publishObj);
                    publishTemplates.put(entry.getKey(), combineTemplateNames(entry.getValue()));
                }
            }
            // The page data is replaced in place, so the list shows one row per publish record and
            // its first row's values.
            pageData.clear();
            pageData.addAll(mergedList);
        }
    }

    /**
     * 合并模板的名称
     */
    public String combineTemplateNames(List<DynamicObject> list) {
        StringJoiner joiner = new StringJoiner(",");
        if(CollectionUtils.isNotEmpty(list)){
            for (DynamicObject obj : list) {
                // Rows whose template reference is null add nothing, and an empty or null list
                // gives an empty string.
                DynamicObject tempObj = obj.getDynamicObject("temps_entryentiry.tempbase");
                if (tempObj != null) {
                    joiner.add(tempObj.getString("name"));
                }
            }
        }
        return joiner.toString();
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only dynamic text columns are formatted here; other columns keep their stored values.
        if (e.getSource() instanceof DynamicTextColumnDesc){
            DynamicTextColumnDesc column = (DynamicTextColumnDesc) e.getSource();
            switch (column.getKey()) {
                case "sourcedisp":
                    e.setFormatValue(getSourceDisp(e.getRowData().getString("source")));
                    break;
                case "auth":
                    DynamicObjectCollection roles = e.getRowData().getDynamicObjectCollection("roles");
                    DynamicObjectCollection users = e.getRowData().getDynamicObjectCollection("users");
                    // The auth column shows counts only, e.g. 3 users and 2 roles gives
                    // "3个用户,2个角色".
                    e.setFormatValue(ResManager.loadKDString("%1$s个用户,%2$s个角色", "ReportPublishListPlugin_5", "epm-emr-formplugin",new Object[]{users.size(),roles.size()}));
                    break;
                case "publishcontent":
                    // The value comes from the map filled in beforePackageData for this page; an
                    // id missing from the map shows null.
                    e.setFormatValue(publishTemplates.get(e.getRowData().getLong("id")));
                    break;
            }
        }
    }

    public String getSourceDisp(String source){
        // The source display text comes entirely from PublishedMenuHelper.
        return PublishedMenuHelper.getPublishSourceDisp(source);
    }
}
