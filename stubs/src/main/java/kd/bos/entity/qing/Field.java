// Stand-in for the host platform (kd.bos): a field of an analysis data set.
package kd.bos.entity.qing;

public class Field implements java.io.Serializable {
    private String key;
    private String name;
    private QingFieldType fieldType;
    private String entity;
    private String refEntity;

    public Field(String key, String name, QingFieldType fieldType, boolean ignored) {
        this.key = key;
        this.name = name;
        this.fieldType = fieldType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public QingFieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(QingFieldType fieldType) {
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
