// Stand-in for the host platform (kd.bos): reads the rows of a list from the in-memory store: the list's entity, filters and order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private List<ListField> listFields = new ArrayList<>();
    private final QueryResult queryResult = new QueryResult();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setOrderByExpr(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The fields the list reads. */
    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    /** The rows from start (0-based), at most limit of them (limit <= 0: all). */
    public DynamicObjectCollection getData(int start, int limit) {
        List<kd.bos.dataentity.entity.DynamicObject> all = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(
                entityId, "id", qFilters.toArray(new QFilter[0]), orderBy)));
        int from = Math.min(Math.max(start, 0), all.size());
        int to = limit <= 0 ? all.size() : Math.min(from + limit, all.size());
        // the page's rows have a type of their own (a copy of the entity's), as a list query's rows do
        DynamicObjectCollection rows;
        try {
            rows = new DynamicObjectCollection((kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType)
                    EntityMetadataCache.getDataEntityType(entityId).clone(), null, all.subList(from, to));
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        queryResult.setCollection(rows);
        queryResult.setDataCount(all.size());
        return rows;
    }

    /** What the last getData read. */
    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** How many rows match in all. */
    public int getRealCount() {
        if (queryResult.getCollection() == null) {
            getData(0, 0);
        }
        return (int) queryResult.getDataCount();
    }
}
