// Stand-in for the host platform (kd.bos): the type of a DynamicObject; with no metadata it grows a property when an unknown name is set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

public class DynamicObjectType implements IDataEntityType, Cloneable, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private LongProp primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String propertyName) {
        IDataEntityProperty p = properties.get(propertyName);
        if (p == null && propertyName != null && propertyName.endsWith("_id")
                && properties.get(propertyName.substring(0, propertyName.length() - 3)) instanceof DynamicComplexProperty) {
            // a basedata field x comes with x_id, the id of the row it holds
            return new LongProp(propertyName);
        }
        return p;
    }

    public void addProperty(IDataEntityProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).parent = this;
        }
        properties.add(property);
    }

    public ISimpleProperty getPrimaryKey() {
        if (primaryKey == null) {
            IDataEntityProperty p = properties.get("id");
            if (p instanceof LongProp) {
                primaryKey = (LongProp) p;
            } else {
                primaryKey = new LongProp("id");
                addProperty(primaryKey);
            }
        }
        return primaryKey;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** The property of that name, added from the kind of the value when the type does not know it yet. */
    public IDataEntityProperty ensureProperty(String propertyName, Object value) {
        IDataEntityProperty p = properties.get(propertyName);
        if (p != null || propertyName.indexOf('.') >= 0) {
            if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() == null && value instanceof DynamicObject) {
                ((BasedataProp) p).setBaseEntityId(((DynamicObject) value).getDynamicObjectType().getName());
            }
            return p;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) value;
            DynamicObjectType itemType = c.getDynamicObjectType();
            if (itemType == null) {
                itemType = new EntryType(propertyName);
                c.setDynamicObjectType(itemType);
            }
            p = new EntryProp(propertyName, itemType);
        } else if (value instanceof DynamicObject) {
            p = new BasedataProp(propertyName, ((DynamicObject) value).getDynamicObjectType().getName());
        } else if (value instanceof Long || "id".equals(propertyName)) {
            p = new LongProp(propertyName);
        } else if (value instanceof String || value instanceof LocaleString) {
            p = new TextProp(propertyName);
        } else {
            p = new FieldProp(propertyName, value instanceof BigDecimal ? BigDecimal.class
                    : value instanceof Date ? Date.class : value == null ? Object.class : value.getClass());
        }
        addProperty(p);
        return p;
    }

    /** The item type of an entry property, created when missing. */
    public DynamicObjectType entryType(String propertyName) {
        IDataEntityProperty p = properties.get(propertyName);
        if (p instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        }
        EntryType t = new EntryType(propertyName);
        addProperty(new EntryProp(propertyName, t));
        return t;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            DynamicObjectType t = (DynamicObjectType) super.clone();
            t.properties = new DataEntityPropertyCollection();
            t.properties.addAll(properties);
            t.primaryKey = primaryKey;
            return t;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
