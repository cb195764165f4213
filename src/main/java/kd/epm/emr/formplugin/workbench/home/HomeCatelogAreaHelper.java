/*
 * Drives the catalog tree on the workbench home page. Node clicks store the focused node id in the
 * page cache and load the right-hand tab page for it, and the toolbar buttons act on that cached
 * node. Add and modify open a modal catalog form whose close callback reloads the tree. Delete
 * asks for confirmation, then removes the catalog and refocuses its parent, and up and down
 * reorder and reload. initCatelog is the common refresh path: it rebuilds the tree for the current
 * model, focuses the requested node or the first root, writes the focus back to the cache and
 * reloads the tab page.
 */
package kd.epm.emr.formplugin.workbench.home;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.workbench.base.WorkbenchTreeHelper;
import kd.epm.emr.business.workbench.base.dto.WorkbenchTreeDto;
import kd.epm.emr.business.workbench.category.WorkbenchCategoryHelper;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogDto;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogFormInput;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.workbench.EMRWorkbenchHomePlugin;
import kd.epm.epbs.common.util.LongUtil;

/**
 * 
* Description:  目录分类
 */
public class HomeCatelogAreaHelper {
    /**
     * Control key of the catalog tree; every reload clears and refills this control.
     */
    protected final static String CATALOG_TREE = "catalogtree";
    protected final static String BTN_ADDNEW = "btn_addnew";
    protected final static String BTN_DELETE = "btn_delete";
    protected final static String BTN_MODIFY = "btn_modify";
    protected final static String BTN_UP = "btn_up";				// 上移 
    protected final static String BTN_DOWN = "btn_down";		// 下移 
    
    /**
     * Callback id shared by the confirm dialog in deleteCatalog and the check in confirmCallBack.
     */
    protected final static String DELETECATALOG_COMFIRM_CALLBACK = "deletecatalog_comfirm_callback";
    
    /**
     * Registers the five buttons and a tree click listener; the listener keeps a reference to this
     * plugin so each click updates that plugin's page cache.
     */
    public static void  registerListener(EMRWorkbenchHomePlugin plugin) {
        plugin.addClickListeners(new String[]{BTN_ADDNEW, BTN_DELETE, BTN_MODIFY, BTN_UP, BTN_DOWN});
        
         TreeView tview = plugin.getControl(CATALOG_TREE);
 		tview.addTreeNodeClickListener(new TreeNodeClickListener(){
 			@Override
 			public void treeNodeClick(TreeNodeEvent evt) {
 				TreeNodeClickListener.super.treeNodeClick(evt);
 				// 赋值
 				setFocusNode(plugin, evt.getNodeId().toString());
 				// The node id is converted to a long and used as the catalog id for the tab page.
 				HomeTabPageAreaHelper.initPage(plugin, LongUtil.toLong(evt.getNodeId()));
 			}
 		});
    }


    /**
     * The catalog form returns the saved catalog id; only a valid long id shows the success tip
     * and reloads the tree, and any other return value leaves the tree as is.
     */
    public static void  closedCallBack(EMRWorkbenchHomePlugin  plugin, ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("emr_workbench_catalogshow".equalsIgnoreCase(actionId)) {
    		Long id = TypeUtils.convertValueToLong(closedCallBackEvent.getReturnData());
    		if (LongUtil.isvalidLong(id)) {
    			plugin.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EMRWorkbenchHomePlugin_0", "epm-emr-formplugin", new Object[0]));
    			
    			WorkbenchTreeDto  dto = WorkbenchCategoryHelper.getTreeModel(id);
    			// If no tree model is found for the id, the tree is not reloaded.
    			if (dto != null) {
    				String bingNodeId = WorkbenchTreeHelper.getBingNodeId(dto);
    				// 刷新分类
    				initCatelog(plugin, bingNodeId);
    			}
    		}
    		
		}
    }
    
    public static void  confirmCallBack(EMRWorkbenchHomePlugin  plugin, MessageBoxClosedEvent mbce) {
		String callBackId = mbce.getCallBackId();
		if (DELETECATALOG_COMFIRM_CALLBACK.equalsIgnoreCase(callBackId)) {
			// Only a Yes result runs the delete; any other result leaves the catalog unchanged.
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
				deleteCatalogResult(plugin);
			}
		}
    }
    
    /**
     * Every button needs a focused node; with none cached a tip is shown and nothing runs. The key
     * is lower-cased with the ENGLISH locale so it matches the lower-case constants whatever the
     * default locale is.
     */
    public static void  click(EMRWorkbenchHomePlugin  plugin, String key) {
    	String focusNodeId = getFocusCataLog(plugin);
		if (StringUtils.isEmpty(focusNodeId)) {
			plugin.getView().showTipNotification(ResManager.loadKDString("请选中分类树节点后再操作。", "EMRWorkbenchHomePlugin_1", "epm-emr-formplugin", new Object[0]));
			return;
		}
		switch (key.toLowerCase(Locale.ENGLISH)) {
			case BTN_ADDNEW: {
				showCatalog(plugin, focusNodeId, true);
				break;
			}
			case BTN_DELETE: {
				deleteCatalog(plugin, focusNodeId);
				break;
			}
			case BTN_MODIFY: {
				showCatalog(plugin, focusNodeId, false);
				break;
			}
			case BTN_UP: {
				up(plugin, focusNodeId);
				break;
			}
			case BTN_DOWN: {
				down(plugin, focusNodeId);
				break;
			}
		}
        
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    // 缓存
    // 缓存选中分类树节点
    protected static String getFocusCataLog(EMRWorkbenchHomePlugin plugin) {
		// Null or empty means no node has been focused yet.
		String nodeId = plugin.getPageCache().get("focusnodeid");
		return nodeId;
	}

	/**
	 * An empty id removes the key, so getFocusCataLog then reports no focus.
	 */
	protected static void setFocusNode(EMRWorkbenchHomePlugin plugin, String nodeId) {
		if (StringUtils.isEmpty(nodeId)) {
			plugin.getPageCache().remove("focusnodeid");
		} else {
			plugin.getPageCache().put("focusnodeid", nodeId);
		}
	}
    
	//////////////////////////////////////////////////////////////////////////////
    /**
     * 加载分类.
     */
    public static void initCatelog(EMRWorkbenchHomePlugin plugin, String focusNodeId){
    	// Uses getModel(false) so an unset model does not throw here; the possibly null id is
    	// passed on to getTreeList as it is.
    	Long modelId = HomeFilterAreaHelper.getModel(plugin, false);
    	List<TreeNode> roots = WorkbenchCategoryHelper.getTreeList(modelId);

    	// 绑定分类树
    	TreeView tree = plugin.getControl(CATALOG_TREE);
    	// Existing nodes are cleared so a reload does not duplicate them; with no roots the tree
    	// stays empty and the cached focus and tab page are left unchanged.
    	tree.deleteAllNodes();
    	for (TreeNode root : roots) {
    		tree.addNode(root);
    	}
    	
    	// 定位
    	if (roots.size() > 0) {
    		// 查找那个节点
    		TreeNode focusNode =  WorkbenchTreeHelper.findFocusNodeById(roots, focusNodeId);
    		// A null id, as setModel passes, or an id no longer in the tree falls back to the
    		// first root. Example: after deleting node 12 under parent 3, initCatelog(plugin, "3")
    		// focuses node 3.
    		if (focusNode == null) {
    			// 自动定位第一个节点
    			focusNode = roots.get(0);
    			focusNodeId = roots.get(0).getId();
    		}
			tree.focusNode(focusNode);
			
			// 是否需要刷新内容, 由于第一次绑定treenode节点时分类树右侧内容需要刷新
			boolean isRefreshPage = true;		// 暂时需要刷新先写死
			// The cache is kept in step with the focused node so later button clicks act on it.
			setFocusNode(plugin, focusNodeId);
			if (isRefreshPage) {
				HomeTabPageAreaHelper.initPage(plugin, LongUtil.toLong(focusNodeId));
			}
		}
    }
    
    /**
	 * 新增下级，编辑
	 * @param plugin
	 */
	protected static void showCatalog(EMRWorkbenchHomePlugin plugin, String focusNodeId, boolean isAddNew){
    	// Throws KDBizException before anything else when no valid model is set.
    	Long modelId = HomeFilterAreaHelper.getModel(plugin, true);
		if (StringUtils.isEmpty(focusNodeId)) {
			return;
		}
		Long realId = LongUtil.toLong(focusNodeId);
		WorkbenchCatelogFormInput formInput = new WorkbenchCatelogFormInput();
		// Add mode passes the focused node as the parent; edit mode first checks the catalog still
		// exists and then passes its own id.
		if (isAddNew) {			
			formInput.setEdit(false);
			formInput.setParentId(realId);
			formInput.setModelId(modelId);
		} else {			
			// 修改需要判断当前分类是否存在
			WorkbenchCatelogDto catelogDto = WorkbenchCategoryHelper.getModel(realId);
			if (catelogDto == null) {
				plugin.getView().showTipNotification(ResManager.loadKDString("所选分类不存在，请重新刷新页面。", "EMRWorkbenchHomePlugin_2", "epm-emr-formplugin", new Object[0]));
				return;
			}
			formInput.setEdit(true);
			formInput.setId(realId);
			formInput.setModelId(modelId);
		}
		// The form id and callback are set after FormHelper builds the parameter; the callback
		// action id matches the check in closedCallBack.
		FormShowParameter formShowParameter = FormHelper.createFormParam(formInput);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("emr_workbench_catalogshow");
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "emr_workbench_catalogshow"));

        // 弹出分类编辑界面
        plugin.getView().showForm(formShowParameter);
	}
	
	/**
	 * 删除分类
	 * @param focusNodeId
	 */
	protected static void deleteCatalog(EMRWorkbenchHomePlugin plugin, String focusNodeId){
    	// The return value is not used; the call only throws when no model is set.
    	HomeFilterAreaHelper.getModel(plugin, true);

		if (StringUtils.isEmpty(focusNodeId)) {
			return;
		}
		Long realId = LongUtil.toLong(focusNodeId);
		// 判断当前分类是否存在
		WorkbenchCatelogDto catelogDto = WorkbenchCategoryHelper.getModel(realId);
		if (catelogDto == null) {
			plugin.getView().showTipNotification(ResManager.loadKDString("所选分类不存在，请重新刷新页面。", "EMRWorkbenchHomePlugin_2", "epm-emr-formplugin", new Object[0]));
			return;
		}
		Long parentId = catelogDto.getParentId();
		// A catalog without a valid parent is treated as the root and cannot be deleted.
		if (!LongUtil.isvalidLong(parentId)) {
			// 如果是根节点则不让操作
			plugin.getView().showTipNotification(ResManager.loadKDString("根节点不允许操作。", "EMRWorkbenchHomePlugin_3", "epm-emr-formplugin", new Object[0]));
			return;
		}
		
		// Nothing is deleted here; deleteCatalogResult runs once confirmCallBack receives Yes.
		plugin.getView().showConfirm(ResManager.loadKDString("确认删除所选分类？", "EMRWorkbenchHomePlugin_5", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener(DELETECATALOG_COMFIRM_CALLBACK, plugin));
	}
	
	/**
	 * Reads the focused node from the page cache, so it acts on whatever node is cached when the
	 * dialog closes.
	 */
	protected static void deleteCatalogResult(EMRWorkbenchHomePlugin plugin) {
		Long modelId = HomeFilterAreaHelper.getModel(plugin, true);
    	String focusNodeId = getFocusCataLog(plugin);
		Long realId = LongUtil.toLong(focusNodeId);
    	
		// The root is fetched before the delete and becomes the focus when deleteCatalog returns
		// no valid parent.
		WorkbenchCatelogDto rootDto = WorkbenchCategoryHelper.getRoot(modelId);
		Long parentId = WorkbenchCategoryHelper.deleteCatalog(modelId, realId);		// 执行删除
		if (!LongUtil.isvalidLong(parentId)) {
			parentId = rootDto.getId();		// 没有父节点时定位到根节点
		}
		
		plugin.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "EMRWorkbenchHomePlugin_4", "epm-emr-formplugin", new Object[0]));
		
		// 刷新分类树，定位到删除分类的父节点
		initCatelog(plugin, parentId.toString());
	}
	
	protected static void up(EMRWorkbenchHomePlugin plugin, String focusNodeId){
		if (StringUtils.isEmpty(focusNodeId)) {
			return;
		}
    	HomeFilterAreaHelper.getModel(plugin, true);
		Long realId = LongUtil.toLong(focusNodeId);
		
		// Reloads with the same node id so the moved node stays focused at its new position.
		WorkbenchCategoryHelper.up(realId);		// 执行上移
		
		initCatelog(plugin, focusNodeId);
	}
	
	protected static void down(EMRWorkbenchHomePlugin plugin, String focusNodeId) {
		if (StringUtils.isEmpty(focusNodeId)) {
			return;
		}
    	HomeFilterAreaHelper.getModel(plugin, true);
		Long realId = LongUtil.toLong(focusNodeId);
		
		WorkbenchCategoryHelper.down(realId);		// 执行下移
		
		initCatelog(plugin, focusNodeId);
	}
	
}
