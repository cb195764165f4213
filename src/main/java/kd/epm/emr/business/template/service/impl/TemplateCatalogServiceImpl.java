/*
 * Keeps each model's template catalog tree in a catalog entity that the caller names, so one
 * shared instance serves any such entity. The root is the row whose parent is 0 or null. Children
 * are ordered by a sequence number that getCurrentSequence hands out and swapCatalogSeq exchanges.
 * Deleting a catalog removes the templates filed under it first.
 */
package kd.epm.emr.business.template.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.template.service.ITemplateCatalogService;

/** Template catalogs kept in the catalog entity (fields model, number, name, parent, sequence). */
public class TemplateCatalogServiceImpl implements ITemplateCatalogService {
    private static final TemplateCatalogServiceImpl INSTANCE = new TemplateCatalogServiceImpl();

    public static TemplateCatalogServiceImpl getInstance() {
        return INSTANCE;
    }

    public void createCatalogRoot(String catalogEntity, long modelId) {
        // A root is found when any row of the model has parent 0 or no parent, so calling this
        // again creates no second root.
        QFilter f = new QFilter("model", "=", modelId).and(new QFilter("parent", "=", 0L).or(new QFilter("parent", "is null", null)));
        if (QueryServiceHelper.exists(catalogEntity, new QFilter[] {f})) {
            return;
        }
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject(catalogEntity);
        root.set("model", kd.epm.emr.business.template.model.TemplateInfo.refRow("epbs_model", modelId));
        root.set("number", "root");
        // The root's display name is the localized string under that resource key.
        root.set("name", ResManager.loadKDString("全部", "TemplateCatalogServiceImpl_0", "epm-emr-business"));
        root.set("parent", 0L);
        root.set("sequence", 0);
        SaveServiceHelper.save(new DynamicObject[] {root});
    }

    public int getCurrentSequence(String catalogEntity, Long modelId, Long parentId) {
        int max = 0;
        // A null parent means the top level, which is stored as parent 0.
        QFilter f = new QFilter("model", "=", modelId).and("parent", "=", parentId == null ? 0L : parentId);
        for (DynamicObject row : QueryServiceHelper.query(catalogEntity, "id,sequence", new QFilter[] {f})) {
            max = Math.max(max, row.getInt("sequence"));
        }
        // With no children this returns 1; with sequences 1, 2 and 5 it returns 6, so gaps are
        // never filled.
        return max + 1;
    }

    public void deleteCatalog(String catalogEntity, List<Long> catalogIds, String templateEntity) {
        // Templates are deleted first, matched by their templatecatalog field. Only the listed
        // catalogs are matched, not catalogs below them.
        DeleteServiceHelper.delete(templateEntity, new QFilter[] {new QFilter("templatecatalog", "in", catalogIds)});
        DeleteServiceHelper.delete(catalogEntity, new QFilter[] {new QFilter("id", "in", catalogIds)});
    }

    public void swapCatalogSeq(String catalogEntity, Long catalogId, Long otherId) {
        DynamicObject a = BusinessDataServiceHelper.loadSingle(catalogId, catalogEntity);
        DynamicObject b = BusinessDataServiceHelper.loadSingle(otherId, catalogEntity);
        // If either catalog no longer exists, nothing changes.
        if (a == null || b == null) {
            return;
        }
        int seq = a.getInt("sequence");
        a.set("sequence", b.getInt("sequence"));
        b.set("sequence", seq);
        // Both rows are saved in one call; sequences 3 and 5 end as 5 and 3.
        SaveServiceHelper.save(new DynamicObject[] {a, b});
    }
}
