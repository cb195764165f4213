// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data.service): which relation models a user may query.
package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;
import kd.epm.epbs.business.permission.data.PermRows;
import kd.epm.epbs.business.permission.model.ModelPermHelper;

public class RelationModelPermExtService {
    /** All for a model manager; otherwise the business models with a stored epbs_bizperm row of entity epbs_bizmodel. */
    public PermQfilterResult getQFilter(Long modelId) {
        long userId = RequestContext.get().getCurrUserId();
        if (ModelPermHelper.isModelManager(modelId, userId)) {
            return new PermQfilterResult(true, null);
        }
        Collection<Long> ids = PermRows.levels("epbs_bizperm", "entity", "dataid", modelId, userId, "epbs_bizmodel").keySet();
        return new PermQfilterResult(false, new QFilter("id", "in", ids));
    }
}
