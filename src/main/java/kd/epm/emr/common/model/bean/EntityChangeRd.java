/*
 * Holds one entity change record as four nullable Long ids with plain getters and setters; it is
 * Serializable with a fixed serialVersionUID.
 */
package kd.epm.emr.common.model.bean;

import java.io.Serializable;

/** A change record of an entity in the investment relation: which change type applied. */
public class EntityChangeRd implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long entityId;
    /**
     * Id of the applied change type record; the bean keeps only the id, not the type itself.
     */
    private Long changeTypeId;
    /**
     * Id of the period the change is recorded for.
     */
    private Long periodId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(Long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }
}
