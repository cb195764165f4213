/*
 * Extends the base model cache with the lookups the pages need: the member entity of a dimension,
 * the dimensions of one type, the from dimension and the views of a dimension. Dimension and view
 * beans come from the inherited cache; only getViewMapByDim queries the store, then resolves each
 * row through the cache.
 */
package kd.epm.emr.common.model.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/** The metadata of one model of this app: the base module's model cache plus what the app's pages ask of it. */
public class EmrModelCache extends EpbsModelCache {

    public EmrModelCache(long modelId) {
        super(modelId);
    }

    /** Entity holding the members of the dimension with that number, or null when there is no such dimension. */
    public String getMemberTreeModelByDimensionNumber(String number) {
        return memberTreeModel(getDimension(number));
    }

    /** Entity holding the members of the dimension with that id, or null when there is no such dimension. */
    public String getMemberTreeModelByDimensionId(Long dimId) {
        // A null id skips the lookup and yields null.
        return memberTreeModel(dimId == null ? null : getDimensionById(dimId));
    }

    private static String memberTreeModel(DimensionBean dim) {
        // The entity name comes from the dimension's type, so all dimensions of one type share it.
        return dim == null ? null : dim.getDimType().getMemberTreemodel();
    }

    /** The dimensions of that type. */
    public List<DimensionBean> getDimensionsByDimType(DimTypeEnum type) {
        List<DimensionBean> list = new ArrayList<>();
        for (DimensionBean d : getDimensionCollection()) {
            // Compares enum constants by identity; matches keep the order of
            // getDimensionCollection.
            if (d.getDimType().getDimTypeEnum() == type) {
                list.add(d);
            }
        }
        return list;
    }

    /** The "from" dimension that records which entity an entity dimension's data came from, or null. */
    public DimensionBean getFromEntityDimension(Long entityDimensionId) {
        List<DimensionBean> from = getDimensionsByDimType(DimTypeEnum.From);
        // The given id only decides between null and a result: any non-null id gets the model's
        // first from dimension, e.g. with two from dimensions the first listed wins.
        return entityDimensionId == null || from.isEmpty() ? null : from.get(0);
    }

    /** The views of a dimension by view number. */
    public Map<String, ViewBean> getViewMapByDim(Long dimId) {
        Map<String, ViewBean> views = new LinkedHashMap<>();
        // Reads the ids of the dimension's views from epbs_dimensionview and resolves each through
        // the cache; ids the cache does not know are skipped.
        for (DynamicObject row : QueryServiceHelper.query("epbs_dimensionview", "id,number",
                new QFilter[] {new QFilter("dimension", "=", dimId)})) {
            ViewBean view = getViewById(row.getLong("id"));
            if (view != null) {
                // Keyed by view number, so two views with the same number keep only the last one
                // read.
                views.put(view.getNumber(), view);
            }
        }
        return views;
    }
}
