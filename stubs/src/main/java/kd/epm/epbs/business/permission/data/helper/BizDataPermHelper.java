// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data.helper): catalog and list row permissions from stored rows.
package kd.epm.epbs.business.permission.data.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.data.PermRows;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;

public class BizDataPermHelper {
    private static Collection<Long> permitted(BizTreeListPermContext ctx, String entity, Collection<Long> ids) {
        Map<Long, Integer> levels = PermRows.levels("epbs_bizperm", "entity", "dataid", ctx.getModelId(), ctx.getUserId(), entity);
        Object creatorField = ctx.getCustomParam() == null ? null : ctx.getCustomParam().get("creator_id");
        List<Long> own = new ArrayList<>();
        if (creatorField != null) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "id," + creatorField,
                    new QFilter[]{new QFilter(creatorField.toString(), "=", ctx.getUserId())})) {
                own.add(row.getLong("id"));
            }
        }
        List<Long> result = new ArrayList<>();
        for (Long id : ids) {
            if (ctx.isAdmin() || own.contains(id) || PermRows.matches(ctx.getPermType(), levels.getOrDefault(id, PermRows.NONE))) {
                result.add(id);
            }
        }
        return result;
    }

    private static Collection<Long> allIds(String entity, Long modelId) {
        List<Long> ids = new ArrayList<>();
        QFilter[] filters = modelId == null ? new QFilter[0] : new QFilter[]{new QFilter("model", "=", modelId)};
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The list rows (all of the entity when ids is null) the user may use; all of them for a manager. */
    public static PermCollectionResult getBizIds(BizTreeListPermContext ctx, Collection<Long> ids) {
        if (ctx.isAdmin()) {
            return new PermCollectionResult(true, ids == null ? allIds(ctx.getListEntity(), ctx.getModelId()) : ids);
        }
        return new PermCollectionResult(false, permitted(ctx, ctx.getListEntity(), ids == null ? allIds(ctx.getListEntity(), ctx.getModelId()) : ids));
    }

    /** The given catalogs the user may use (all catalogs of the model when null). */
    public static Collection<Long> getLeftCatalogs(BizTreeListPermContext ctx, Collection<Long> catalogIds) {
        return permitted(ctx, ctx.getCatalogEntity(), catalogIds == null ? allIds(ctx.getCatalogEntity(), ctx.getModelId()) : catalogIds);
    }

    public static Collection<Long> getRightLists(BizTreeListPermContext ctx, Collection<Long> ids) {
        return permitted(ctx, ctx.getListEntity(), ids);
    }

    /** The permitted list rows in the given catalogs (by the list entity's field that holds a row of the catalog entity). */
    public static Collection<Long> getRightListsWithCatalog(BizTreeListPermContext ctx, Collection<Long> catalogIds) {
        String catalogField = "catalog";
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(ctx.getListEntity()).getProperties()) {
            if (p instanceof DynamicComplexProperty && ctx.getCatalogEntity().equals(((DynamicComplexProperty) p).getBaseEntityId())) {
                catalogField = p.getName();
            }
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ctx.getListEntity(), "id",
                new QFilter[]{new QFilter("model", "=", ctx.getModelId()), new QFilter(catalogField, "in", catalogIds)})) {
            ids.add(row.getLong("id"));
        }
        return permitted(ctx, ctx.getListEntity(), ids);
    }
}
