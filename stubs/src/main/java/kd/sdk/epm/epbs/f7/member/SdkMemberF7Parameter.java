// Stand-in for the maker's base SDK (kd.sdk.epm.epbs.f7.member): member F7 parameters of a business model field.
package kd.sdk.epm.epbs.f7.member;

import java.io.Serializable;

/**
 * Carries three ids fixed at construction and a settable multi-select flag, false until set.
 */
public class SdkMemberF7Parameter implements Serializable {
    private final Long modelId;
    private final Long bizModelId;
    private final Long fieldId;
    private boolean multiSelect;

    public SdkMemberF7Parameter(Long modelId, Long bizModelId, Long fieldId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.fieldId = fieldId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
