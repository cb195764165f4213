// Stand-in for the host platform (kd.bos): a field (column) of an analysis data set.
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

public class Field implements java.io.Serializable {
    private String key;
    private LocaleString name;
    private int fieldType;
    private String entity;
    private String refEntity;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The type as QingFieldType.toNumber(). */
    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }
}
