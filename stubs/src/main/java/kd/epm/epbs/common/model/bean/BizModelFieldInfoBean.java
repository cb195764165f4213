// Stand-in for the maker's base-service module (kd.epm.epbs.common): where a field of a union model comes from.
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

public class BizModelFieldInfoBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private final long modeId;
    private final long bizModelId;
    private final long fieldId;

    public BizModelFieldInfoBean(long modeId, long bizModelId, long fieldId) {
        this.modeId = modeId;
        this.bizModelId = bizModelId;
        this.fieldId = fieldId;
    }

    public long getModeId() {
        return modeId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public long getFieldId() {
        return fieldId;
    }
}
