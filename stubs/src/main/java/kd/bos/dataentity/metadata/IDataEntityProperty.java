// Stand-in for the host platform (kd.bos): a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Object getValue(Object entity);

    void setValue(Object entity, Object value);

    Object getValueFast(Object entity);

    void setValueFast(Object entity, Object value);

    Class<?> getPropertyType();

    IDataEntityType getParent();

    /** Position of the property in its type. */
    int getOrdinal();

    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
