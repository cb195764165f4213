// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data.context): who asks for which data permission in which model.
package kd.epm.epbs.business.permission.data.context;

import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public abstract class PermContext<T extends PermContext<T>> implements Serializable {
    protected final Long modelId;
    protected final DataPermTypeEnum permType;
    protected final long userId = RequestContext.get().getCurrUserId();
    protected Long viewId;

    protected PermContext(Long modelId, DataPermTypeEnum permType) {
        this.modelId = modelId;
        this.permType = permType;
    }

    public Long getModelId() {
        return modelId;
    }

    public DataPermTypeEnum getPermType() {
        return permType;
    }

    public long getUserId() {
        return userId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    /** Model managers hold every data permission of their model. */
    public boolean isAdmin() {
        return modelId != null && ModelPermHelper.isModelManager(modelId, userId);
    }
}
