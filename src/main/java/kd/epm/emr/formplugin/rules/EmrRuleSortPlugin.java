/*
 * A popup that reorders the rules in one rule category. The category tree is built by
 * RuleCategoryTreeBuilder over emr_rule_entity. Clicking a node loads that category's rules for
 * the model and domain passed in as custom params into the dimlist grid. Pressing btnok writes
 * each rule's grid position back as its sequence, starting from 1, saves the rules and closes the
 * popup. Model and domain ids are read from the form's show parameters on every use and fall back
 * to 0 when they cannot be read.
 */
package kd.epm.emr.formplugin.rules;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.common.tree.RuleCategoryTreeBuilder;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.treelist.AbstractTreeListF7Plugin;

/**
 * @Description: 规则排序设置的弹窗
 **/
public class EmrRuleSortPlugin extends AbstractTreeListF7Plugin {
	
	/**
	 * Key of the entry grid that holds the rule rows being reordered; btnOk takes the new order
	 * from it.
	 */
	final static String ENTRYENTITY = "dimlist";
	final static String BTN_OK = "btnok";
	final static String PageId = "rule_sort_plugin";
	
	
	@Override
	public void initialize() {
		TreeView tv = (TreeView) this.getView().getControl("treeviewap");
		tv.addTreeNodeClickListener(this);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		this.getTreeView().addTreeNodeClickListener(this);
		
		// The OK button is wired only when the form actually has the dimlist grid.
		if (getControl(ENTRYENTITY) != null) {
			this.addClickListeners(new String[]{BTN_OK});
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}
	
	/**
	 * The base tree-list plugin builds its tree with this, passing the context from
	 * getDynamicTreeContext.
	 */
	protected AbstractTreeBuilder getTreeBuilder(final DynamicTreeContext context) {
		return (AbstractTreeBuilder) new RuleCategoryTreeBuilder(context);
	}
	
	@Override
	protected DynamicTreeContext getDynamicTreeContext() {
		// The filter keeps rows whose model is 0 as well as those of the current model.
		final DynamicTreeContext context = new DynamicTreeContext("emr_rule_entity");
		
		context.setFocusTreeId("2005063722162241536");
		context.setqFilters(new QFilter("model", "in", Arrays.asList(0L,
				getModelId())).toArray());
		
		return context;
	}
	
	@Override
	public void click(EventObject evt) {
		Control control = (Control) (evt.getSource());
		String item = control.getKey();
		
		if (item.equals(BTN_OK)) {
			btnOk();
		}
	}
	
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// When the model or domain is unset, an error is shown and the node click is cancelled.
		boolean passed = checkNotNull();
		if (!passed) {
			evt.setCancel(true);
		}
		
		Object treeId = evt.getNodeId();
		if (treeId == null || StringUtils.isBlank(treeId.toString()))
			return;
		
		// A node id of 0 loads nothing and leaves the grid as it is.
		long nodeId = Long.parseLong(evt.getNodeId().toString());
		
		if (nodeId == 0L)
			return;
		
		QFilter filter = new QFilter("rulecategory", "=", nodeId);
		filter.and(new QFilter("model", "=", this.getModelId()));
		filter.and(new QFilter("domain", "=", this.getDomainId()));
		
		// When hidedisabled is true, only rules with the enabled status are listed.
		if ((Boolean) this.getView().getFormShowParameter().getCustomParam("hidedisabled")) {
			filter.and(new QFilter("status", "=", RuleStatusEnum.ENABLE.getStatus()));
		}
		
		// Sorting by sequence ascending makes the grid open in the currently saved order.
		final DynamicObjectCollection rules = QueryServiceHelper.query(
				"emr_rule_entity",
				"*",
				new QFilter[]{filter},
				"sequence asc");
		
		this.doFillMappingData(rules);
	}
	
	/**
	 * Replaces every grid row with the id, name, number and sequence of each rule, in query order;
	 * an empty result leaves an empty grid, and updateView pushes the change to the client.
	 */
	private void doFillMappingData(DynamicObjectCollection mappings) {
		int size = mappings.size();
		
		DynamicObjectCollection entryEntity = this.getModel()
				.getDataEntity(true)
				.getDynamicObjectCollection(ENTRYENTITY);
		
		entryEntity.clear();
		
		for (int i = 0; i < size; i++) {
			DynamicObject addNew = entryEntity.addNew();
			
			DynamicObject dvo = mappings.get(i);
			
			addNew.set("id", dvo.get("id"));
			addNew.set("name", dvo.get("name"));
			addNew.set("number", dvo.get("number"));
			addNew.set("sequence", dvo.get("sequence"));
		}
		
		this.getView().updateView(ENTRYENTITY);
	}
	
	private boolean checkNotNull() {
		// The model is checked before the domain, so at most one message is shown.
		if(this.getModelId() == 0L){
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先选择'体系'。", "EmrRuleSortPlugin_0", "epm-emr-formplugin"
							       ));
			return false;
		} else if (this.getDomainId() == 0L) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先选择'业务模型'。", "EmrRuleSortPlugin_1", "epm-emr-formplugin"
							       ));
			return false;
		}
		return true;
	}
	
	/**
	 * A missing param unboxes null and throws, and a non-Long value fails the cast; both cases are
	 * caught and return 0, which checkNotNull treats as unset.
	 */
	@Override
	public long getModelId() {
		try {
			return (Long) this.getView().getFormShowParameter().getCustomParam("modelid");
		} catch (Exception e) {
			return 0L;
		}
	}
	
	public long getDomainId() {
		try {
			return (Long) this.getView().getFormShowParameter().getCustomParam("domainid");
		} catch (Exception e) {
			return 0L;
		}
	}
	
	private String getSelectCategoryId() {
		return this.getTreeView().getTreeState().getFocusNodeId();
	}
	
	private TreeView getTreeView() {
		return (TreeView) this.getControl("treeviewap");
	}
	
	/**
	 * Loads the rules named by the grid rows, keeping the last one for a duplicate id. Each rule
	 * gets its row's 1-based position and the loaded rules are saved. Any exception shows the
	 * error message and keeps the popup open.
	 */
	void btnOk() {
		try {
			final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
			List<Long> ruleIds = entryEntity.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
			Map<Long, DynamicObject> ruleMap = Arrays.stream(
							BusinessDataServiceHelper.load("emr_rule_entity",
									"id, sequence",
									new QFilter[]{new QFilter("id", "in", ruleIds)}))
					.collect(Collectors.toMap((k) -> k.getLong("id"), (v) -> v, (e1, e2) -> e2));
			
			int index = 1;
			// sequence 必须从1开始设置
			for (DynamicObject dyn : entryEntity) {
				final DynamicObject rule = ruleMap.get(dyn.getLong("id"));
				if (rule != null)
					rule.set("sequence", index);
				// The index also advances for rows whose rule was not found, so rows A, B, C with
				// B gone give A 1 and C 3.
				index++;
			}
			SaveServiceHelper.save(ruleMap.values().toArray(new DynamicObject[0]));
			
			this.getView().close();
		} catch (Exception e) {
			String msg = ResManager.loadKDString("保存失败：", "EmrRuleSortPlugin_2", "epm-emr-formplugin");
			this.getView().showErrorNotification(msg + e.getMessage());
		}
	}
	
}
