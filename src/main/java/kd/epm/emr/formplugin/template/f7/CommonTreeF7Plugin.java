/*
 * Drives the left tree "lefttree" of the picker form. After new data is created, the "showtype"
 * value is copied into the shared context and the tree is built by a builder obtained from
 * CommonLeftTreeF7Helper; a later change to "showtype" rebuilds it the same way. Checking or
 * unchecking a node sends a "nodeSync" message with the check flag, that node and all checked
 * nodes, which CommonRightF7Plugin turns into grid rows. In return, a "delRowSyncNode" message
 * unchecks the listed ids. Pressing Enter in the search box, or the up/down buttons, moves to
 * matching nodes through TreeSearchHelper.
 */
package kd.epm.emr.formplugin.template.f7;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.template.tree.TplTreeF7Context;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.common.page.CommandParam;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.TreeSearchHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.StringUtils;

public class CommonTreeF7Plugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener, TreeNodeCheckListener, SearchEnterListener, IPluginProviderService, IConsumerService {


	public static final Log log = LogFactory.getLog(CommonTreeF7Plugin.class);

	private TreeNodeCheckEvent evt;
	/**
	 * Picker context, loaded on first use by getCtx.
	 */
	private TplTreeF7Context context;

	@Override
	public void initialize() {
		super.initialize();
		Search search = getControl("treesearch");
		if (search != null) {
			search.addEnterListener(this);
		}
		this.addClickListeners("treeup", "treedown");

		TreeView treeView = getControl("lefttree");

		if (treeView != null) {
			BaseTreeBuilder.registerNodeListener(treeView, this);
			BaseTreeBuilder.registerNodeCheckListener(treeView, this);
		}

	}


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The show type must be in the context before initLeftTree, because the builder is created
		// from that context.
		this.getCtx().setShowTypeEnum(ShowTypeEnum.getShowTypeByValue((String) this.getModel().getValue("showtype")));
		this.initLeftTree();
	}


	/**
	 * 初始化左树
	 */
	protected void initLeftTree() {
		AbstractTreeBuilder builder = CommonLeftTreeF7Helper.getTreeBuilder(this.getView(), this.getCtx());
		TreeView treeView = this.getControl("lefttree");
		// The ids of the currently selected nodes are passed to the builder along with the tree.
		Set<String> selectedNodeIds = treeView.getTreeState().getSelectedNodeId().stream().collect(Collectors.toSet());
		builder.buildTree(treeView, selectedNodeIds);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs evt) {
		super.propertyChanged(evt);
		switch (evt.getProperty().getName()) {
			case "showtype":  //展现方式
				comboShowType(evt);
				break;
		}
	}

	protected TplTreeF7Context getCtx() {
		if (context == null) {
			context = CommonLeftTreeF7Helper.getCtx(this.getView());
		}
		return context;
	}

	/**
	 * 下拉框，通过值改变树的数据结构
	 */
	protected void comboShowType(PropertyChangedArgs evt) {
		ChangeData[] changeData = evt.getChangeSet();
		// A missing change set or a cleared value leaves the current tree unchanged.
		if (changeData == null || changeData.length == 0 || changeData[0].getNewValue() == null) {
			return;
		}
		log.info("begin-showType.");
		// The finally block writes the end log line even when the rebuild throws.
		try {
			this.getCtx().setShowTypeEnum(ShowTypeEnum.getShowTypeByValue(evt.getChangeSet()[0].getNewValue().toString()));
			this.initLeftTree();
		} finally {
			log.info("end-showType.");
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String clickKey = ((Control) evt.getSource()).getKey();


		switch (clickKey) {


			case "treeup":
			// Both buttons share one branch: "treedown" searches downward and "treeup" upward, and
			// nothing happens while the search text is empty.
			case "treedown": {
				Search search = getControl("treesearch");
				if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
					this.searchTree(search.getSearchKey(), "treedown".equals(clickKey));
				}
			}
			break;

		}

	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String nodeId = (String) evt.getNodeId();

		if (StringUtils.isNotEmpty(nodeId)) {

		}
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent evt) {

	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		AbstractTreeBuilder builder = CommonLeftTreeF7Helper.getTreeBuilder(this.getView(), this.getCtx());
		TreeView treeView = this.getControl("lefttree");

	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent evt) {
		boolean checked = evt.getChecked();
		String nodeId = (String) evt.getNodeId();

		// The "root" node and events without a node id send no message.
		if (nodeId == null || "root".equals(nodeId)) {
			return;
		}

		TreeView treeView = (TreeView) evt.getSource();
		TreeView.TreeState treeState = treeView.getTreeState();
		List<Map<String, Object>> checkedNodes = treeState.getCheckedNodes();

		TreeNode root = AbstractTreeBuilder.getRootWithCache(treeView);
		// The ids in the tree state are resolved to TreeNode objects through the cached root, so
		// the receiver gets full nodes rather than raw maps.
		List<TreeNode> nodes = checkedNodes.stream().map(e -> root.getTreeNode(e.get("id").toString())).collect(Collectors.toList());
		Map<String, Object> param = new HashMap<>(16);
		param.put("check", checked);
		param.put("checkNode", root.getTreeNode(nodeId));
		param.put("checkNodes", nodes);

		EpbsContext context = new EpbsContext("nodeSync", param);
		// The grid plugin adds or removes rows from this message and answers removals with
		// "delRowSyncNode".
		this.sendMessage(context);

	}


	@Override
	public void search(SearchEnterEvent evt) {
		Search _search = (Search) evt.getSource();
		String _text = evt.getText();
		if (_search == null || StringUtils.isEmpty(_text)) {
			return;
		}

		if ("treesearch".equals(_search.getKey())) {
			// Pressing Enter always searches downward; the up/down buttons choose the direction.
			this.searchTree(_text, true);
		}
	}

	/**
	 * 搜索
	 *
	 * @param searchText 搜索内容
	 * @param isDown     是否向下定位 （true：下）
	 */
	protected void searchTree(String searchText, boolean isDown) {
		TreeSearchHelper builder = new TreeSearchHelper(this.getControl("lefttree"), searchText);
		if (!isDown) {
			builder.setMoveUp();
		}
		builder.search();

	}

	@Override
	public EpbsOperationResult receiveMessage(IContext context) {
		if ("delRowSyncNode".equals(context.getOpKey())) {
			// The payload is the list of ids whose grid rows were deleted.
			List<String> data = (List<String>) context.getData();
			TreeView treeView = this.getControl("lefttree");
			treeView.uncheckNodes(data);
		}
		return new EpbsOperationResult();
	}

	@Override
	public CommandParam createCommandParam(String targetFormId, IContext context) {
		CommandParam commandParam = IPluginProviderService.super.createCommandParam(targetFormId, context);
		commandParam.setSender("");
		return commandParam;
	}
}
