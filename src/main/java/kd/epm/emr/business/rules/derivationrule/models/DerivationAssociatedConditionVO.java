/*
 * Serializable bean with getters and setters for one matching pair between a field of the rule's
 * data model and a field of the associated source.
 */
package kd.epm.emr.business.rules.derivationrule.models;

import java.io.Serializable;

/** One association condition: a field of the rule model matched to a field of the associated object. */
public class DerivationAssociatedConditionVO implements Serializable {
    /**
     * Three of the fields hold long values, which are 0 while unset.
     */
    private long modelField;
    private long associatedModelField;
    private long emrBaseDataField;
    /**
     * The only String field. It starts null, and the three-argument constructor leaves it unset.
     */
    private String associatedEntityObjectField;

    /**
     * Leaves every long field at 0 and the String field null, so everything is filled through the
     * setters afterwards.
     */
    public DerivationAssociatedConditionVO() {
    }

    /**
     * Sets the three long fields in one call; the String field must be set separately.
     */
    public DerivationAssociatedConditionVO(long modelField, long associatedModelField, long emrBaseDataField) {
        this.modelField = modelField;
        this.associatedModelField = associatedModelField;
        this.emrBaseDataField = emrBaseDataField;
    }

    public long getModelField() {
        return modelField;
    }

    public void setModelField(long modelField) {
        this.modelField = modelField;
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
