// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.f7): which models and business models a model tree shows.
package kd.epm.epbs.business.model.bizmodel.f7;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.tree.DynamicTreeContext;

public class ModelBizModelTreeContext extends DynamicTreeContext {
    private QFilter modelQFilter;
    private QFilter bizModelQFilter;

    public ModelBizModelTreeContext(String baseEntityId) {
        super(baseEntityId);
    }

    public QFilter getModelQFilter() {
        return modelQFilter;
    }

    public void setModelQFilter(QFilter modelQFilter) {
        this.modelQFilter = modelQFilter;
    }

    public QFilter getBizModelQFilter() {
        return bizModelQFilter;
    }

    public void setBizModelQFilter(QFilter bizModelQFilter) {
        this.bizModelQFilter = bizModelQFilter;
    }
}
