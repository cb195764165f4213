/*
 * Runs a list page that pairs a tree of index types (emr_index_type) with a list of index records
 * (emr_index_info), both limited to the current model. Clicking a tree node stores its id in the
 * page cache under FOCUSNODEID and refreshes the list. setFilter then reads that id and narrows
 * the list to the node's type and the types related to it. The tree buttons open the type form
 * modally for add or edit, and its close callback rebuilds the tree focused on the returned id.
 * Deleting a type goes through a confirm dialog that removes the type and everything below it, and
 * the toolbar items enable, disable, delete or add records and then refresh the list.
 */
package kd.epm.emr.formplugin.index;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.manage.ManageTreeHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as listener for tree clicks, list hyperlinks and tree queries, so the page routes these
 * events back into this class.
 */
public class EmrIndexManagerListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener, LeftTreeSearch, HyperLinkClickListener,TreeNodeQueryListener {

    /**
     * Control key of the left type tree; the tree, the click handler and the focus lookups all
     * read this same key.
     */
    private static final String TREE_VIEW_AP = "treeviewap";
    /**
     * Control key of the right record list, used for filtering, selection and refresh.
     */
    private static final String BILLLISTAP = "billlistap";

    /**
     * Shared callback id for the add and edit type forms, so both end in the same tree rebuild in
     * closedCallBack.
     */
    public static final String ADD_LEFT_CLOSECALLBACK = "add_left_closecallback";
    /**
     * Confirm-dialog id for deleting the focused type, handled in confirmCallBack.
     */
    public static final String DEL_LEFT_CLOSECALLBACK = "del_left_closecallback";
    /**
     * Confirm-dialog id for deleting the selected records in the list.
     */
    public static final String DEL_RIGHT_CALLBACK = "del_right_callback";
    /**
     * Page-cache key for the focused tree node id; treeNodeClick and initLeftTree write it,
     * getRightFilter and getCurrentNodeId read it, and a type delete removes it.
     */
    public static final String FOCUSNODEID = "focusnodeid";


    @Override
    public void initialize() {
        super.initialize();
        // The list gets a hyperlink listener and a filter listener here; without the filter
        // listener, setFilter would never narrow the list to the focused type.
        BillList billList = getControl(BILLLISTAP);
        billList.addHyperClickListener(this);
        billList.addSetFilterListener(this::setFilter);
        // Tree-side buttons, handled in click: add top-level type, add child type, edit type,
        // delete type.
        addClickListeners("btnadd_gp","btnadd","btnedit","btndel");
        this.addItemClickListeners("operationtoor");
        TreeView treeView = this.getView().getControl(TREE_VIEW_AP);
        treeView.addTreeNodeClickListener(this);
    }
    /**
     * Runs on each list query, adding the model and type restriction to the filters the base class
     * already set.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter qFilter = getRightFilter();
        e.getQFilters().add(qFilter);
    }

    @NotNull
    private QFilter getRightFilter() {
        String idStr = getPageCache().get(FOCUSNODEID);
        QFilter qFilter = new QFilter("model", "=", getModelId());
        if(idStr != null && !"root".equals(idStr)){
            // The cached id must parse as a long here; any value other than "root" is treated as a
            // numeric type id.
            long nodeId = Long.parseLong(idStr);
            List<Long> ids = Lists.newArrayListWithExpectedSize(16);
            ids.add(nodeId);
            QFBuilder qb = new QFBuilder("longnumber","like","%"+nodeId+"%");
            DynamicObjectCollection query = QueryServiceHelper.query(ManageTreeHelper.class.getName(), "emr_index_type", "id", qb.toArrays(), null);
            for (DynamicObject dynamicObject : query) {
                ids.add(dynamicObject.getLong("id"));
            }
            qFilter.and("indextype", "in",ids);
        }
        return qFilter;
    }




    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long modelId = getModelId();
        getModel().setValue("model",modelId);
        initLeftTree(null);
    }

    /**
     * Rebuilds the whole tree from emr_index_type and focuses one node. A null or "0" argument
     * falls back to the tree's current focus. When that node is not in the new tree, focus falls
     * back to the first child of the root, or to the root when there are no children.
     */
    private void initLeftTree(String focusNodeId){
        TreeView treeView = getView().getControl(TREE_VIEW_AP);
        if(focusNodeId == null || "0".equals(focusNodeId)){
            focusNodeId = treeView.getTreeState().getFocusNodeId();
        }
        DynamicTreeContext context = getTreeContext(focusNodeId);
        // The builder loads id, number, name and parent for the model's types and fills the tree
        // control.
        AbstractTreeBuilder<?> treeBuilder = new SimpleDynamicTreeBuilder(context).buildTree(treeView);
        TreeNode root = treeBuilder.getRoot();
        // When the root is a placeholder ("#", "0" or "root"), it is hidden, and the tree is
        // cleared and given the new root, so nodes from an earlier build do not stay.
        if(root.getId().equals("#") || root.getId().equals("0") || root.getId().equals("root" )) {
            treeView.setRootVisible(false);
            treeView.deleteAllNodes();
            treeView.addNode(root);
        }
        List<TreeNode> children = root.getChildren();
        TreeNode focusNode = root.getTreeNode(focusNodeId);
        if(focusNode == null){
            if(!CollectionUtils.isEmpty(children))
                focusNode = children.get(0);
            else
                focusNode = root;
        }
        treeView.focusNode(focusNode);
        treeView.expand(focusNode.getId());
        // Focus, expand and a click on the chosen node keep the tree display in step with the
        // rebuilt data; the following cache write means the list filter uses this node even
        // without a click event.
        treeView.treeNodeClick(focusNode.getParentid(),focusNode.getId());
        getPageCache().put(FOCUSNODEID, focusNode.getId());
    }
    /**
     * The tree context carries the same model filter as the list, so the tree shows only the
     * current model's types.
     */
    private DynamicTreeContext getTreeContext(String focusNodeId) {
        QFilter qFilter = new QFilter("model", "=", getModelId());
        DynamicTreeContext context = new DynamicTreeContext("emr_index_type");
        context.setSelectFields("id,number,name,parent");
        context.setqFilters(qFilter.toArray());
        context.setFocusTreeId(focusNodeId);
        return context;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        BillList billList = getView().getControl(BILLLISTAP);
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setPkId(billList.getFocusRowPkId());
        showParameter.setCustomParam("KEY_MODEL_ID",getModelId());
        showParameter.setFormId("emr_index_info");
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Object backData = event.getReturnData();
        switch (actionId) {
            case ADD_LEFT_CLOSECALLBACK:
                if(backData != null) {
                    String newID;
                    // The form may return a list of ids or a single value. For a list such as
                    // [5012] the focus id becomes "5012"; an empty list falls through to
                    // String.valueOf and gives "[]". An id not found in the tree then falls back
                    // to the first child in initLeftTree.
                    if(backData instanceof List && !((List<?>) backData).isEmpty())
                        newID = IDUtils.toString(((List<?>) backData).get(0));
                    else
                        newID = String.valueOf(backData);
                    // Rebuilding the tree first updates the cached focus id, so the list refresh
                    // that follows filters by the new or edited type.
                    initLeftTree(newID);
                    refreshRightEntity();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        operate.getOperateKey();
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case "baritemsearch":
                initLeftTree(null);
                refreshRightEntity();
                break;
            case "btn_list_enable":
            case "btn_list_disable":
                btnEnable(key);
                break;
            case "btn_list_del":
                List<Long> selectRows = getSelectMembers();
                if(CollectionUtils.isEmpty(selectRows)){
                    getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EmrIndexManagerListPlugin_1", "epm-epbs-formplugin"));
                    return ;
                }
                // The selected ids are also stored as JSON under "deleteRows". confirmCallBack
                // deletes by reading the list selection again when the user answers Yes.
                getPageCache().put("deleteRows", SerializationUtils.toJsonString(selectRows));
                getView().showConfirm(ResManager.loadKDString("是否删除当前指标信息？", "EmrIndexManagerListPlugin_8", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(DEL_RIGHT_CALLBACK));
                break;
            case "btn_list_add":
                this.btnAdd();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the record template only when a serialized bean is cached under "emrIndexInfoBean". An
     * empty or missing value, or a KDBizException from the template helper, ends in a
     * KDBizException with the same text.
     */
    private void btnAdd() {
        try{
            String emrIndexInfoBeanStr = getPageCache().get("emrIndexInfoBean");
            if(StringUtils.isEmpty(emrIndexInfoBeanStr)){
                throw new KDBizException("btnAdd no support!");
            }
            EmrIndexTemplateHelper.showView(this.getView(), this.getPlugin(), this.getModelId(), "close",emrIndexInfoBeanStr);
        }catch(KDBizException e){
            throw new KDBizException("btnAdd no support!");
        }
    }

    // emr_index_info
    protected void btnEnable(String itemKey) {
        List<Long> selectRows = getSelectMembers();
        if(kd.epm.epbs.common.util.CollectionUtils.isEmpty(selectRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EmrIndexManagerListPlugin_5","epm-epbs-formplugin"));
            return ;
        }
        try {
            if ("btn_list_enable".equals(itemKey)) {
                DynamicObject[] docs = BusinessDataServiceHelper.load("emr_index_info", "number,status", new QFilter("id", "in", selectRows).toArray());
                for(int i = 0; i < docs.length; i++) {
                    docs[i].set("status", "1");
                }
                SaveServiceHelper.save(docs);
                for(int i = 0; i < docs.length; i++) {
                    String number = docs[i].getString("number");
                    String appNum = ModelCacheHelper.getModel(this.getModelId()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
                    OperationLogUtil.writeLog(appNum, this.getView().getEntityId(), OperationTypeEnum.ENABLE, OperationMsgUtil.getSaveSucTipWithNumber(number));
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "EmrIndexManagerListPlugin_6","epm-epbs-formplugin"));
            } else {
                DynamicObject[] docs = BusinessDataServiceHelper.load("emr_index_info", "number,status", new QFilter("id", "in", selectRows).toArray());
                for(int i = 0; i < docs.length; i++) {
                    docs[i].set("status", "0");
                }
                SaveServiceHelper.save(docs);
                for(int i = 0; i < docs.length; i++) {
                    String number = docs[i].getString("number");
                    String appNum = ModelCacheHelper.getModel(this.getModelId()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
                    OperationLogUtil.writeLog(appNum, this.getView().getEntityId(), OperationTypeEnum.DISABLE, OperationMsgUtil.getSaveSucTipWithNumber(number));
                }

                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "EmrIndexManagerListPlugin_7","epm-epbs-formplugin"));
            }
            // The list is refreshed only after a successful save, which also clears the selection.
            this.refreshRightEntity();
        } catch (Exception e) {
            throw new KDBizException(e.toString());
        }
    }

    /**
     * Returns the primary keys of the selected list rows, cast to Long. It returns an empty list
     * when nothing is selected, so callers test for emptiness and never for null.
     */
    private List<Long> getSelectMembers() {
        BillList control =getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = control.getSelectedRows();
        if(CollectionUtils.isEmpty(selectedRows)) return new ArrayList<>(10);
        List<Long> ids = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            Long primaryKeyValue = (Long) selectedRow.getPrimaryKeyValue();
            ids.add(primaryKeyValue);
        }
        return ids;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Button) {
            String key = ((Control) evt.getSource()).getKey();
            if ("btnadd".equals(key) || "btnadd_gp".equals(key)) {
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId("emr_index_type");
                if("btnadd_gp".equals(key)){
                    showParameter.setCustomParam("parent","0");
                }else {
                    Map<String, Object> map = getFocusNodeMap();
                    // A focused node is needed as the parent; without one, or on the root, only a
                    // tip is shown and no form opens.
                    if(map == null || "root".equals(map.get("id")) || "0".equals(map.get("id"))){
                        getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EmrIndexManagerListPlugin_1", "epm-epbs-formplugin"));
                        return;
                    }
                    showParameter.setCustomParam("parent",map.get("id"));
                }
                showParameter.setCustomParam("KEY_MODEL_ID",getModelId());
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCaption(ResManager.loadKDString("指标分类-新增", "EmrIndexManagerListPlugin_0", "epm-epbs-formplugin", new Object[0]));
                CloseCallBack closeCallBack = new CloseCallBack(this, ADD_LEFT_CLOSECALLBACK);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else if ("btndel".equals(key)) {
                Map<String, Object> map = getFocusNodeMap();
                if(map == null || "root".equals(map.get("id")) || "0".equals(map.get("id"))){
                    getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EmrIndexManagerListPlugin_1", "epm-epbs-formplugin"));
                    return;
                }
                // Uses the same filter as the list, built from the cached focus id, so deletion is
                // blocked when the list for the focused node would contain records.
                QFilter rightFilter = getRightFilter();
                if(QueryServiceHelper.exists("emr_index_info",rightFilter.toArray())){
                    getView().showTipNotification(ResManager.loadKDString("当前分类下级存在指标信息，删除失败。", "EmrIndexManagerListPlugin_10", "epm-epbs-formplugin"));
                    return;
                }
                getView().showConfirm(ResManager.loadKDString("是否删除指标分类？", "EmrIndexManagerListPlugin_3", "epm-epbs-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(DEL_LEFT_CLOSECALLBACK));
            } else if ("btnedit".equals(key)) {
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId("emr_index_type");
                Map<String, Object> map = getFocusNodeMap();
                if(map == null || "root".equals(map.get("id")) || "0".equals(map.get("id"))){
                    getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EmrIndexManagerListPlugin_1", "epm-epbs-formplugin"));
                    return;
                }
                // Edit uses the add callback id, so closing the edit form also rebuilds the tree
                // around the returned id and refreshes the list.
                CloseCallBack closeCallBack = new CloseCallBack(this, ADD_LEFT_CLOSECALLBACK);
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.setCustomParam("KEY_MODEL_ID",getModelId());
                showParameter.setPkId(map.get("id"));
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCaption(ResManager.loadKDString("指标分类-编辑", "EmrIndexManagerListPlugin_2", "epm-epbs-formplugin"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
            // A "bartree" button only reloads the list with the current filter.
            if("bartree".equals(key)){
                refreshRightEntity();
            }
        }
    }
    /**
     * Reads the focused node straight from the tree state; the result may be null when nothing is
     * focused, so every caller checks for null.
     */
    private Map<String, Object> getFocusNodeMap() {
        TreeView tv = (TreeView) this.getView().getControl(TREE_VIEW_AP);
        Map<String, Object> map = tv.getTreeState().getFocusNode();
        return map;
    }
    /**
     * Prefers the cached focus id and falls back to the tree state when the cache value is null or
     * blank.
     */
    public String getCurrentNodeId() {
        String currentNodeId = getPageCache().get(FOCUSNODEID);
        if(StringUtils.isBlank(currentNodeId)){
            TreeView treeView = getControl(TREE_VIEW_AP);
            currentNodeId = treeView.getTreeState().getFocusNodeId();
        }
        return currentNodeId;
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("model".equals(propertyName)) {
            if (e.getChangeSet()[0].getNewValue() != null) {
                initLeftTree(null);
                refreshRightEntity();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (!MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        if(DEL_LEFT_CLOSECALLBACK.equals(callBackId)){
            Map<String, Object> map = getFocusNodeMap();
            // The root guard in click already ran before this dialog opened; only the "0" id is
            // checked again here.
            if(map != null && !"0".equals(map.get("id"))){
                // Deletes the focused type row and every type below it, by the focused id
                // converted to long.
                QFilter[] filters = new QFilter("id", "in", getTypeAndChildIds(LongUtil.toLong(map.get("id")))).toArray();
                DeleteServiceHelper.delete("emr_index_type",filters);
                getView().showSuccessNotification(ResManager.loadKDString("指标分类删除成功。", "EmrIndexManagerListPlugin_4", "epm-epbs-formplugin", new Object[0]));
                // The old FOCUSNODEID is removed first, and initLeftTree then writes the node it
                // focuses, so later list queries filter by that node.
                getPageCache().remove(FOCUSNODEID);
                initLeftTree(null);
                // The deleted node's number is taken from the map read before the delete and used
                // in the log text.
                String number = (String)map.get("number");
                String appNum = ModelCacheHelper.getModel(this.getModelId()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
                OperationLogUtil.writeLog(appNum, this.getView().getEntityId(), OperationTypeEnum.DELETE, OperationMsgUtil.getSaveSucTipWithNumber(number));
            }
        }
        if (DEL_RIGHT_CALLBACK.equals(callBackId)) {
            // The rows deleted are those selected when Yes is clicked, read from the list again at
            // this point.
            List<Long> selectMembers = getSelectMembers();
            if(CollectionUtils.isNotEmpty(selectMembers)){
                QFilter filters = new QFilter("id","in",selectMembers);
                DeleteServiceHelper.delete("emr_index_info",filters.toArray());
                getView().showSuccessNotification(ResManager.loadKDString("指标信息删除成功。", "EmrIndexManagerListPlugin_9", "epm-epbs-formplugin"));
                refreshRightEntity();
            }
        }
    }

    /**
     * Breadth-first walk over parent links. The list grows while the loop reads it, so each newly
     * found child is queried in turn, with one query per id. Example: 5 with children 7 and 8, and
     * 9 under 7, gives [5, 7, 8, 9].
     */
    private List<Long> getTypeAndChildIds(long typeId) {
        List<Long> ids = new ArrayList<>(16);
        ids.add(typeId);
        for (int i = 0; i < ids.size(); i++) {
            DynamicObjectCollection rows = QueryServiceHelper.query("emr_index_type", "id", new QFilter("parent", "=", ids.get(i)).toArray());
            for (DynamicObject row : rows) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * Clearing the selection first stops ids of rows that are no longer shown from reaching the
     * enable, disable or delete actions.
     */
    private void refreshRightEntity() {
        BillList billList = this.<BillList>getControl(BILLLISTAP);
        billList.clearSelection();
        billList.refreshData();
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView tree = (TreeView) evt.getSource();
        if (TREE_VIEW_AP.equals(tree.getKey())) {
            String nodeId = (String) evt.getNodeId();
            getPageCache().put(FOCUSNODEID, nodeId);
            this.refreshRightEntity();
        }
    }
}
