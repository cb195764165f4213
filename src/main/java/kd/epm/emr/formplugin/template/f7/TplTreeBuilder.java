/*
 * Builds the node map for the picker tree from up to two entities. Nodes of the context's base
 * entity come first, using the context's fields, filters and order. Then, if the context names a
 * different template entity, template records are added under the base records they reference.
 * Nodes are grouped by parent id in query order, and each node carries its source entity number,
 * which CommonRightF7Plugin.addEntryRow later uses to query row data.
 */
package kd.epm.emr.formplugin.template.f7;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.tree.TplTreeF7Context;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public class TplTreeBuilder extends SimpleDynamicTreeBuilder<TplTreeF7Context> {

	public TplTreeBuilder(TplTreeF7Context cxt) {
		super(cxt);
	}

	public TplTreeBuilder() {
	}

	protected Map<String, List<TreeNode>> queryTreeNode() {
		Map<String, List<TreeNode>> map = new LinkedHashMap<>();
		// Base entity nodes are loaded first, because their ids become the filter for the template
		// records.
		this.fillTreeNode(map, this._cxt.getBaseEntityId(), this._cxt.getSelectFields(), this._cxt.getqFilters(), this._cxt.getOrderby());
		this.createTemplateEntityTree(map);

		if (!map.isEmpty()) {
			// Walks a copy of the parent ids, passing each group of children together with the
			// whole map to recursionTree.
			new ArrayList<>(map.keySet()).forEach(parentId -> this.recursionTree(map.get(parentId), map));
		} else {
			// When neither query returns a node, the tree's root is set to hidden.
			this._cxt.addTreeBooleanProp(false, TreePropEnum.TREEVIEW_RootVisible);
		}
		return map;
	}

	protected void createTemplateEntityTree(Map<String, List<TreeNode>> map) {
		String tplEntityNumber = this._cxt.getTplEntityNumber();
		// Template nodes are added only when a template entity is set and it differs from the base
		// entity.
		if (StringUtils.isNotEmpty(tplEntityNumber) && !tplEntityNumber.equals(this._cxt.getBaseEntityId())) {
			BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(tplEntityNumber);
			// The link is the first basedata property of the template entity that refers to the
			// base entity; without one, no template nodes are added.
			Optional<IDataEntityProperty> first = dataEntityType.getProperties().stream().filter(e ->
					e instanceof BasedataProp && ((BasedataProp) e).getBaseEntityId().equals(this._cxt.getBaseEntityId())).findFirst();
			if (first.isPresent()) {
				BasedataProp prop = (BasedataProp) first.get();
				// The property's "_id" column is read as the parent, so each template record hangs
				// under the base node with that id.
				String cateId = prop.getName() + "_id";
				String number = prop.getNumberProp();
				String name = prop.getDisplayProp();
				StringJoiner fileds = new StringJoiner(",").add("id")
						.add(cateId + " as parent")
						.add(number + " as number")
						.add(name + " as name");

				// Filters on the ids of every node loaded so far, which at this point are the base
				// entity nodes.
				List<Long> cateIds = map.values().stream().flatMap(e -> e.stream()).map(e -> IDUtils.toLong(e.getId())).collect(Collectors.toList());

				this.fillTreeNode(map, tplEntityNumber, fileds.toString(), new QFilter[]{
						new QFilter(cateId, "in", cateIds)
				}, null);

			}
		}
	}

	/**
	 * query的顺序与画到子树的顺序是一致的
	 */
	protected void fillTreeNode(Map<String, List<TreeNode>> map, String entityNumber, String fields, QFilter[] qf, String orderBy) {
		// The data set is closed by try-with-resources once all rows are read.
		try (DataSet ds = QueryServiceHelper.queryDataSet("q$" + entityNumber, entityNumber, fields, qf, orderBy)) {
			ds.iterator().forEachRemaining(e -> {
				TreeNode treeNode = this.newTreeNode(e);
				treeNode.setData(entityNumber);
				// Nodes are grouped under their parent id, and the order inside each group is the
				// query order.
				map.computeIfAbsent(treeNode.getParentid(), k -> new ArrayList<>()).add(treeNode);
			});
		}
	}

}
