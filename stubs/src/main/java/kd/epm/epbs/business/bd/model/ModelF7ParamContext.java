// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd.model): model F7 parameters with app and manager limits.
package kd.epm.epbs.business.bd.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class ModelF7ParamContext extends F7ParamContext {
    private String srcAppNum;
    private List<AppTypeEnum> queryAppTypes;
    private boolean onlyManager;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setSrcAppNum(String srcAppNum) {
        this.srcAppNum = srcAppNum;
    }

    public void setQueryAppTypes(List<AppTypeEnum> queryAppTypes) {
        this.queryAppTypes = queryAppTypes;
    }

    public void setOnlyManager(boolean onlyManager) {
        this.onlyManager = onlyManager;
    }

    @Override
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
