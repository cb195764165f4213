/*
 * Adds data permissions to the template tree F7. setPermCxt stores the model and the list kind,
 * and getPermContext builds a read-write permission context from that model, the tree's base
 * entity and the list entity. Call setPermCxt before getPermContext; otherwise the model id is
 * still 0.
 */
package kd.epm.emr.business.template.tree;

import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

/** A template tree F7 showing only the templates the user has permission on. */
public class TplTreeF7PermContext extends TplTreeF7Context {
    private static final long serialVersionUID = 1L;
    private long permModelId;
    /**
     * Only stored and returned; getPermContext does not use it.
     */
    private String permType;

    public TplTreeF7PermContext(String catalogEntity) {
        super(catalogEntity);
    }

    /** The model whose data permissions apply, and the kind of list they apply to. */
    public void setPermCxt(long modelId, String permType) {
        this.permModelId = modelId;
        this.permType = permType;
    }

    public String getPermType() {
        return permType;
    }

    public PermContext<?> getPermContext() {
        // Builds a new context on each call, always for read-write permission.
        return new BizTreeListPermContext(permModelId, getBaseEntityId(), getTplEntityNumber(), DataPermTypeEnum.READ_WRITE);
    }
}
