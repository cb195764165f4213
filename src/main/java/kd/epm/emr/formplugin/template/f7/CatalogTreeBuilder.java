/*
 * Builds the catalog tree for the left panel. Catalog rows become nodes grouped by parent id. The
 * templates or report schemes filed in those catalogs are then hung beneath them as leaves, and
 * recursionTree links the groups into one tree.
 */
package kd.epm.emr.formplugin.template.f7;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;

import org.apache.commons.collections.CollectionUtils;

public class CatalogTreeBuilder extends SimpleDynamicTreeBuilder<CatalogEntityTreeContext> {

    public CatalogTreeBuilder() {
    }

    public CatalogTreeBuilder(CatalogEntityTreeContext cxt) {
        super(cxt);
    }


    /**
     * Both queries use the context's filters and order, so the model filter limits catalogs and
     * entries alike. When the catalog query returns nothing, an empty map is returned and entries
     * are never queried.
     */
    protected Map<String, List<TreeNode>> queryTreeNode() {
        Map<String, List<TreeNode>> map = new LinkedHashMap<>(16);
        String entityName = _cxt.getBaseEntityId();
        String selectFieldsCl = "id, number, name, parent";
        DynamicObjectCollection catalogDys = QueryServiceHelper.query(entityName, selectFieldsCl, _cxt.getqFilters(), _cxt.getOrderby());
        
        if (CollectionUtils.isEmpty(catalogDys)) {
            return map;
        }

        for (DynamicObject catalogDy : catalogDys) {
            TreeNode treeNode = new TreeNode(catalogDy.getString("parent"), catalogDy.getString("id"),
                    catalogDy.getString("name"), catalogDy);
            map.computeIfAbsent(treeNode.getParentid(), k -> new ArrayList<>()).add(treeNode);
        }

        // Any base entity other than emr_templatecatalog is treated as a report-scheme catalog.
        boolean flag = "emr_templatecatalog".equals(entityName);
        String entryName = flag ? "emr_templateentity" : "emr_rptscheme";
        String cataField = flag ? "templatecatalog" : "reportschemecatalog";

        String selectFields = "id, number, name, " + cataField;
        DynamicObjectCollection entryDys = QueryServiceHelper.query(entryName, selectFields, _cxt.getqFilters(), _cxt.getOrderby());

        if (CollectionUtils.isEmpty(entryDys)) {
            TreeBuilderUtils.recursionTree(map, this);
            return map;
        }

        for (DynamicObject entryDy : entryDys) {
            // An entry's parent id is its catalog field. For example, a template whose
            // templatecatalog is catalog A goes into the list keyed by A, next to A's
            // sub-catalogs.
            TreeNode treeNode = new TreeNode(entryDy.getString(cataField), entryDy.getString("id"),
                    entryDy.getString("name"), entryDy);
            map.computeIfAbsent(treeNode.getParentid(), k -> new ArrayList<>()).add(treeNode);
        }

        TreeBuilderUtils.recursionTree(map, this);

        return map;
    }
}
