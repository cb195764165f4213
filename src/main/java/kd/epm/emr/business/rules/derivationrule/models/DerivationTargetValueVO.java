/*
 * Holds one derivation target as three model field ids stored as plain longs, plus an entity
 * object field key kept as text. Nothing here checks or links the values; callers read and write
 * them through the getters and setters.
 */
package kd.epm.emr.business.rules.derivationrule.models;

import java.io.Serializable;

/** One target of an associate derivation: the field written and the associated field read. */
public class DerivationTargetValueVO implements Serializable {
    private long targetModelField;
    private long associatedModelField;
    private long emrBaseDataField;
    private String associatedEntityObjectField;

    /**
     * Leaves all three ids at 0 and associatedEntityObjectField null until the setters fill them.
     */
    public DerivationTargetValueVO() {
    }

    /**
     * Sets the three ids but not associatedEntityObjectField, which stays null until
     * setAssociatedEntityObjectField is called.
     */
    public DerivationTargetValueVO(long targetModelField, long associatedModelField, long emrBaseDataField) {
        this.targetModelField = targetModelField;
        this.associatedModelField = associatedModelField;
        this.emrBaseDataField = emrBaseDataField;
    }

    public long getTargetModelField() {
        return targetModelField;
    }

    public void setTargetModelField(long targetModelField) {
        this.targetModelField = targetModelField;
    }

    public long getAssociatedModelField() {
        return associatedModelField;
    }

    public void setAssociatedModelField(long associatedModelField) {
        this.associatedModelField = associatedModelField;
    }

    public long getEmrBaseDataField() {
        return emrBaseDataField;
    }

    public void setEmrBaseDataField(long emrBaseDataField) {
        this.emrBaseDataField = emrBaseDataField;
    }

    public String getAssociatedEntityObjectField() {
        return associatedEntityObjectField;
    }

    public void setAssociatedEntityObjectField(String associatedEntityObjectField) {
        this.associatedEntityObjectField = associatedEntityObjectField;
    }
}
