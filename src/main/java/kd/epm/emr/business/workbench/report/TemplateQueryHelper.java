/*
 * Serves the template query page with two lookups scoped to one model: the catalog tree built from
 * the model's catalog rows, and the ids of the templates filed under a catalog, optionally widened
 * to the catalogs below it. Both return an empty list when the model id is null or 0, so a page
 * with no model selected can call them without checking first.
 */
package kd.epm.emr.business.workbench.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.workbench.base.WorkbenchTreeHelper;
import kd.epm.emr.business.workbench.page.WorkbenchPageHelper;

/** The template query page: the model's template catalog tree and the templates of a catalog. */
public class TemplateQueryHelper {

    private TemplateQueryHelper() {
    }

    /** The template catalog trees of the model, in catalog order; none for no model. */
    public static List<TreeNode> getTreeList(Long modelId) {
        if (modelId == null || modelId == 0L) {
            return new ArrayList<>();
        }
        // Sorting by sequence and then number is what puts sibling catalogs in catalog order;
        // parent is fetched along with id, number and name.
        List<DynamicObject> rows = QueryServiceHelper.query(WorkbenchPageHelper.CATALOG, "id,number,name,parent",
                new QFilter[] {new QFilter("model", "=", modelId)}, "sequence,number");
        return WorkbenchTreeHelper.buildTrees(rows, "name");
    }

    /**
     * The templates of the model in the catalog (with isAllChild, also in the catalogs below it);
     * with no catalog, all templates of the model.
     */
    public static List<Long> getCatalogQFilter(Long modelId, Long catalogId, Boolean isAllChild) {
        List<Long> ids = new ArrayList<>();
        if (modelId == null || modelId == 0L) {
            return ids;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        // A catalog id of 0 counts the same as null, so no catalog filter is added and every
        // template of the model comes back.
        if (catalogId != null && catalogId != 0L) {
            // isAllChild is a Boolean, so Boolean.TRUE.equals treats null as false; only a true
            // value widens the filter through getReportTemplateCateIds.
            List<Long> cates = Boolean.TRUE.equals(isAllChild)
                    ? WorkbenchPageHelper.getReportTemplateCateIds(modelId, Arrays.asList(catalogId)) : Arrays.asList(catalogId);
            filter.and(new QFilter("templatecatalog", "in", cates));
        }
        for (DynamicObject row : QueryServiceHelper.query(WorkbenchPageHelper.TEMPLATE, "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
