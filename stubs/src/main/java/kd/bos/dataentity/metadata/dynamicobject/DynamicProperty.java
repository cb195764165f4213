// Stand-in for the host platform (kd.bos): a property of a DynamicObjectType; the value lives in the object by name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Cloneable, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private Class<?> propertyType = Object.class;
    private LocaleString displayName;
    private Object defaultValue;
    DynamicObjectType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The value a row holds before one is set (the form metadata's default), or null. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public int getOrdinal() {
        return parent == null ? -1 : parent.getProperties().indexOf(this);
    }

    public Object getValue(Object entity) {
        return ((DynamicObject) entity).get(name);
    }

    public void setValue(Object entity, Object value) {
        ((DynamicObject) entity).set(name, value);
    }

    public Object getValueFast(Object entity) {
        return getValue(entity);
    }

    public void setValueFast(Object entity, Object value) {
        setValue(entity, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
