/*
 * Works out which templates a catalog's pages may use from the catalog's link list. Links are
 * filtered by their WorkbenchCatalogTypeEnum code. Linked template catalogs are widened to every
 * catalog below them through the parent links of emr_templatecatalog, and the templates of those
 * catalogs are queried from emr_templateentity. Every query is limited to the given model, so
 * links that point into another model drop out, and results keep first-seen order without repeats.
 */
package kd.epm.emr.business.workbench.page;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.workbench.category.base.WorkbenchCatalogTypeEnum;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogReportRelation;

/** What the pages opened from a workbench catalog may show: the templates and template catalogs linked to it. */
public class WorkbenchPageHelper {

    /**
     * Template entity; its templatecatalog field links a template to its catalog.
     */
    public static final String TEMPLATE = "emr_templateentity";
    /**
     * Template catalog entity, whose id, number and parent fields are read here.
     */
    public static final String CATALOG = "emr_templatecatalog";

    private WorkbenchPageHelper() {
    }

    /**
     * Ids of the links whose type code matches; a null list gives an empty one, and links without
     * an id are skipped.
     */
    private static List<Long> ids(List<WorkbenchCatelogReportRelation> relations, WorkbenchCatalogTypeEnum type) {
        List<Long> ids = new ArrayList<>();
        if (relations != null) {
            for (WorkbenchCatelogReportRelation r : relations) {
                if (type.getType().equals(r.getType()) && r.getId() != null) {
                    ids.add(r.getId());
                }
            }
        }
        return ids;
    }

    /**
     * The report-entry templates of the catalog: those linked one by one and those in the linked
     * template catalogs (and below them); none when nothing is linked.
     */
    public static List<Long> getReportTempalte(Long modelId, List<WorkbenchCatelogReportRelation> relations) {
        // Directly linked templates go in first, so they lead the result; the set keeps each id
        // once even when it is also found through a catalog.
        Set<Long> ids = new LinkedHashSet<>(ids(relations, WorkbenchCatalogTypeEnum.ReportTemplate));
        List<Long> cates = ids(relations, WorkbenchCatalogTypeEnum.ReportTemplateCate);
        // With no linked catalogs, the catalog queries are skipped.
        if (!cates.isEmpty()) {
            // Widens the linked catalogs to their whole subtrees before searching for templates.
            List<Long> all = getReportTemplateCateIds(modelId, cates);
            // Example: linked template 7 and linked catalog 10, with child catalog 11 holding
            // templates 7 and 8, give [7, 8], with 7 kept once.
            for (DynamicObject row : QueryServiceHelper.query(TEMPLATE, "id", new QFilter[] {
                    new QFilter("model", "=", modelId), new QFilter("templatecatalog", "in", all)})) {
                ids.add(row.getLong("id"));
            }
        }
        return new ArrayList<>(ids);
    }

    /** The numbers of the template catalogs linked for report entry and of the catalogs of the linked templates. */
    public static List<String> getReportTempalteCate(Long modelId, List<WorkbenchCatelogReportRelation> relations) {
        // Only the directly linked catalogs count here, not the catalogs below them.
        Set<String> numbers = new LinkedHashSet<>();
        List<Long> cates = ids(relations, WorkbenchCatalogTypeEnum.ReportTemplateCate);
        if (!cates.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(CATALOG, "number", new QFilter[] {
                    new QFilter("model", "=", modelId), new QFilter("id", "in", cates)})) {
                numbers.add(row.getString("number"));
            }
        }
        List<Long> temps = ids(relations, WorkbenchCatalogTypeEnum.ReportTemplate);
        if (!temps.isEmpty()) {
            // Reads the number of each linked template's catalog through the templatecatalog
            // reference.
            for (DynamicObject row : QueryServiceHelper.query(TEMPLATE, "templatecatalog.number", new QFilter[] {
                    new QFilter("model", "=", modelId), new QFilter("id", "in", temps)})) {
                // A template with no catalog adds nothing.
                if (row.getString("templatecatalog.number") != null) {
                    numbers.add(row.getString("templatecatalog.number"));
                }
            }
        }
        return new ArrayList<>(numbers);
    }

    /** The catalogs of the model among those given, with every catalog below them. */
    public static List<Long> getReportTemplateCateIds(Long modelId, List<Long> catalogIds) {
        // All catalogs of the model are read once, and the subtree is worked out in memory.
        List<DynamicObject> all = QueryServiceHelper.query(CATALOG, "id,parent", new QFilter[] {new QFilter("model", "=", modelId)});
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : all) {
            // Given ids that are not catalogs of this model are dropped here.
            if (catalogIds.contains(row.getLong("id"))) {
                ids.add(row.getLong("id"));
            }
        }
        // Each pass adds the children of ids already held and stops after a pass that adds none;
        // an empty start skips the loop. Example: start {10}, with 11 under 10 and 12 under 11,
        // gives [10, 11, 12].
        boolean added = !ids.isEmpty();
        while (added) {
            added = false;
            for (DynamicObject row : all) {
                if (ids.contains(row.getLong("parent")) && ids.add(row.getLong("id"))) {
                    added = true;
                }
            }
        }
        return new ArrayList<>(ids);
    }

    /** Every template catalog of the model. */
    public static List<Long> getALLReportTemplateCateIds(Long modelId) {
        List<Long> ids = new ArrayList<>();
        // Not limited by any link list.
        for (DynamicObject row : QueryServiceHelper.query(CATALOG, "id", new QFilter[] {new QFilter("model", "=", modelId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
