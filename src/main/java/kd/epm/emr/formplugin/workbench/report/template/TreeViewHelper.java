/*
 * Builds the template catalog tree for the current model and remembers the focused node id in the
 * page cache under the tree's key. initCatelog fetches the roots for the model given by
 * ListHelper.getModel and restyles every node. It then focuses the requested node or else the
 * first root, caches that id and refreshes the bill list. Toggling the tree checkbox refreshes the
 * list as well.
 */
package kd.epm.emr.formplugin.workbench.report.template;

import java.util.List;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.workbench.base.WorkbenchTreeHelper;
import kd.epm.emr.business.workbench.report.TemplateQueryHelper;
import kd.epm.emr.formplugin.workbench.report.EmrTemplateQueryListPlugin;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;

public class TreeViewHelper {

	protected static final String CATALOG_TREE = "templatecatalogtree";
	protected static final String CATALOG_ICON = "kdfont kdfont-wenjianjia2";
	private static final String TREE_CHECK_BOX = "treecheckbox";

	public static void initialize(EmrTemplateQueryListPlugin plugin) {
		TreeView treeView = (TreeView) plugin.getControl(CATALOG_TREE);
		// The click listener is added only when the tree control is present.
		if (treeView != null) {
			treeView.addTreeNodeClickListener(plugin);
		}

	}

	public static void registerListener(EmrTemplateQueryListPlugin plugin) {

	}

	public static void propertyChanged(EmrTemplateQueryListPlugin plugin, PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		switch (name) {
		// The list is refreshed with the current model; a null model is passed through unchanged.
		case TREE_CHECK_BOX: // 点击checkbox后刷新列表
			ListHelper.refreshBillList(plugin, ListHelper.getModel(plugin, false));
			break;
		}
	}

	/**
	 * A null focus id, or one not found in the tree, falls back to the first root. For example, a
	 * cached id that no longer exists after a model change leads to focus on roots.get(0), and its
	 * id is cached instead.
	 */
	public static void initCatelog(EmrTemplateQueryListPlugin plugin, String focusNodeId) {
		Long modelId = ListHelper.getModel(plugin, false);
		List<TreeNode> roots = TemplateQueryHelper.getTreeList(modelId);
		TreeView tree = (TreeView) plugin.getControl(CATALOG_TREE);
		tree.deleteAllNodes();
		for (TreeNode root : roots) {
			setTreeNodeStyle(root);
			// Roots are opened after setTreeNodeStyle closed every node, so only the top level
			// shows expanded.
			root.setIsOpened(true);
			tree.addNode(root);
		}
		// With no roots the tree is left empty, and neither the focus cache nor the bill list is
		// touched.
		if (roots.size() > 0) {
			TreeNode focusNode = WorkbenchTreeHelper.findFocusNodeById(roots, focusNodeId);
			if (focusNode == null) {
				focusNode = roots.get(0);
				focusNodeId = roots.get(0).getId();
			}
			tree.focusNode(focusNode);
			setFocusNode(plugin, focusNodeId);

			ListHelper.refreshBillList(plugin, modelId);
		}

	}

	/**
	 * Recursively gives each node in the subtree the folder icon and closes it.
	 */
	protected static void setTreeNodeStyle(TreeNode node) {
		node.setIcon(CATALOG_ICON);
		node.setIsOpened(false);
		if (CollectionUtils.isNotEmpty(node.getChildren())) {
			for (TreeNode child : node.getChildren()) {
				setTreeNodeStyle(child);
			}
		}
	}

	/**
	 * An empty id removes the cache entry instead of storing an empty string.
	 */
	public static void setFocusNode(EmrTemplateQueryListPlugin plugin, String nodeId) {
		if (StringUtils.isEmpty(nodeId)) {
			plugin.getPageCache().remove(CATALOG_TREE);
		} else {
			plugin.getPageCache().put(CATALOG_TREE, nodeId);
		}
	}

	/**
	 * Reads back the id stored by setFocusNode and converts it with IDUtils.toLong.
	 */
	public static Long getFocusNode(EmrTemplateQueryListPlugin plugin) {
		String nodeId = plugin.getPageCache().get(CATALOG_TREE);
		return IDUtils.toLong(nodeId);
	}

	/**
	 * The checkbox value is cast to Boolean and unboxed on return.
	 */
	public static boolean isAllChild(EmrTemplateQueryListPlugin plugin) {
		Boolean isallchild = (Boolean) plugin.getValue(TREE_CHECK_BOX);
		return isallchild;
	}

}
