/*
 * Holds what the data model picker is given: the model, the data model, the ids already chosen and
 * whether a choice is required.
 */
package kd.epm.emr.business.model.f7;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/** Parameters of the data model F7: the model, its data model (domain), the ids already picked. */
public class EmrDataModelF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long modelId;
    private Long datamodelId;
    /**
     * Starts true; only the setter changes it.
     */
    private boolean mustSelected = true;
    /**
     * Insertion-ordered, so ids keep the order they were added in; the getter hands out this live
     * set.
     */
    private Set<Long> selectIds = new LinkedHashSet<>();

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatamodelId() {
        return datamodelId;
    }

    public void setDatamodelId(Long datamodelId) {
        this.datamodelId = datamodelId;
    }

    public boolean isMustSelected() {
        return mustSelected;
    }

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public Set<Long> getSelectIds() {
        return selectIds;
    }

    /** The picked ids; numbers parsed back from JSON may come as Integer, so each is read as a long. */
    public void setSelectIds(Set<?> ids) {
        // Always replaced by a fresh set, so null gives an empty one and a set passed in is never
        // kept; Integer 5 and Long 5 both become 5L and collapse to one entry, while a non-numeric
        // element makes Long.valueOf throw.
        selectIds = new LinkedHashSet<>();
        if (ids != null) {
            for (Object id : ids) {
                selectIds.add(Long.valueOf(String.valueOf(id)));
            }
        }
    }
}
