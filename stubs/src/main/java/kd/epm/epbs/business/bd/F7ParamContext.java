// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd): parameters of a model F7 (which models a list may show).
package kd.epm.epbs.business.bd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class F7ParamContext implements Serializable {
    protected String entityNumber = "epbs_model";
    protected AppTypeEnum srcAppType;
    protected boolean onlyManager;

    public void setSrcAppType(AppTypeEnum srcAppType) {
        this.srcAppType = srcAppType;
    }

    /** Filter on the model rows the list may show. */
    public QFilter genQFilter() {
        return new QFilter("id", "in", getEffectiveModelIds());
    }

    /** Ids of the stored models the current user may open (only the managed ones when asked). */
    public Collection<Long> getEffectiveModelIds() {
        long userId = RequestContext.get().getCurrUserId();
        Collection<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_model", "id", new QFilter[0])) {
            long id = row.getLong("id");
            if (onlyManager ? ModelPermHelper.isModelManager(id, userId) : ModelPermHelper.hasModelPerm(id, userId)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
