/*
 * Serializable holder for a template a rule applies to: four identifying values fixed in the
 * constructor, plus two row types that can be set later.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.io.Serializable;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A template a rule applies to: its id, the newest template of its group, number and name, and the row types to rebuild the reference. */
public class MultiTemplateModel implements Serializable {
    private final Long tempId;
    private final Long lastTempId;
    private final String number;
    private final String name;
    /**
     * Unlike basetype, getType has no fallback and returns null until setType is called.
     */
    private DynamicObjectType type;
    private DynamicObjectType basetype;

    public MultiTemplateModel(Long tempId, Long lastTempId, String number, String name) {
        this.tempId = tempId;
        this.lastTempId = lastTempId;
        this.number = number;
        this.name = name;
    }

    public Long getTempId() {
        return tempId;
    }

    public Long getLastTempId() {
        return lastTempId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public DynamicObjectType getType() {
        return type;
    }

    public void setType(DynamicObjectType type) {
        this.type = type;
    }

    /** The type of the template row; after serialization it is taken from the template entity. */
    public DynamicObjectType getBasetype() {
        // When no base type was set, each call builds a new emr_templateentity object only to read
        // its type; the result is not stored in this object.
        return basetype != null ? basetype : kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("emr_templateentity").getDynamicObjectType();
    }

    public void setBasetype(DynamicObjectType basetype) {
        this.basetype = basetype;
    }
}
