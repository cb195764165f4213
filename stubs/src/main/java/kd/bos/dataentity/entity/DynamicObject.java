// Stand-in for the host platform (kd.bos): an entity row, values kept by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class DynamicObject implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;
    private transient boolean initializing;

    public DynamicObject() {
        this(new DynamicObjectType("dynamic"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    /** The values by property name (the store reads and copies them). */
    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? Long.valueOf(0L) : pk;
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    /** The value of a property; a dotted path ("model.number") goes through the rows it holds, "x_id" (not a field of its own) is the id of the row x holds. */
    public Object get(String name) {
        // a field's value is kept under its declared name, which a name matches whatever its case, as on the host
        IDataEntityProperty own = values.containsKey(name) ? null : type.getProperties().get(name);
        name = own != null ? own.getName() : name;
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object v = get(head);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = (DynamicObjectCollection) v;
                return c.isEmpty() ? null : c.get(0).get(rest);
            }
            DynamicObject ref = v instanceof DynamicObject ? (DynamicObject) v : null;
            IDataEntityProperty p = type.getProperty(head);
            if (ref == null && v != null && p instanceof DynamicComplexProperty) {
                ref = Store.get().row(((DynamicComplexProperty) p).getBaseEntityId(), v);
            }
            if (ref != null) {
                DynamicObject live = Store.get().row(ref.getDynamicObjectType().getName(), ref.getPkValue());
                return (live != null && !live.getValues().containsKey(rest.split("\\.")[0]) ? ref : live != null ? live : ref).get(rest);
            }
            return "id".equals(rest) ? v : null;
        }
        if (name.endsWith("_id") && !type.getProperties().containsKey(name)) {
            String field = name.substring(0, name.length() - 3);
            Object v = values.get(field);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).getPkValue();
            }
            // the id of an empty basedata field is 0
            return v == null && type.getProperty(field) instanceof DynamicComplexProperty ? (Object) 0L : v;
        }
        if ("seq".equals(name) && parent instanceof DynamicObject) {
            // an entry row not numbered yet reads its place in its entry, from 1, as the platform numbers its rows
            for (Object c : ((DynamicObject) parent).values.values()) {
                if (c instanceof DynamicObjectCollection && ((DynamicObjectCollection) c).contains(this)) {
                    return ((DynamicObjectCollection) c).indexOf(this) + 1;
                }
            }
        }
        IDataEntityProperty declared = type.getProperty(name);
        if (declared instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        if (declared != null && declared.getPropertyType() == ILocaleString.class) {
            // a multi-language field holds its (empty) value from the start
            OrmLocaleValue v = new OrmLocaleValue();
            values.put(name, v);
            return v;
        }
        // a field the form metadata declares reads its default until set
        return declared instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) declared).getDefaultValue() : null;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        String field = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (field != null && !type.getProperties().containsKey(name) && type.getProperty(field) instanceof DynamicComplexProperty) {
            // "x_id" of a basedata field x is the id of the row x holds
            set(field, value);
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        IDataEntityProperty p = type.ensureProperty(name, value);
        if (p != null && p.getPropertyType() == ILocaleString.class && value != null && !(value instanceof ILocaleString)) {
            // a text put into a multi-language field is its text in the current language
            value = new OrmLocaleValue(String.valueOf(value));
        } else if (p != null && p.getPropertyType() == Boolean.class && value instanceof Number) {
            value = ((Number) value).intValue() != 0;
        } else if (value instanceof Number && p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                && ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getDefaultValue() instanceof Number) {
            // a number field of the form metadata keeps its own kind of number
            Class<?> kind = p.getPropertyType();
            value = kind == BigDecimal.class ? new BigDecimal(value.toString()) : kind == Integer.class ? (Object) ((Number) value).intValue()
                    : kind == Long.class ? (Object) ((Number) value).longValue() : value;
        } else if (value instanceof Integer && p instanceof DynamicComplexProperty) {
            // a basedata field holding a bare id holds it as the Long ids are
            value = ((Integer) value).longValue();
        }
        values.put(p != null ? p.getName() : name, value);
        if (!initializing) {
            state.setBizChanged(p == null ? -1 : type.getProperties().indexOf(p), true);
        }
    }

    /** Values set until endInit do not count as changes. */
    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    /** A date value; a number is taken as epoch millis and a text as "yyyy-MM-dd[ HH:mm:ss]" (as a runner's data gives them). */
    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        try {
            return new java.text.SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof DynamicComplexProperty) {
            return Store.get().row(((DynamicComplexProperty) p).getBaseEntityId(), v);
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType itemType = type.entryType(name);
        DynamicObjectCollection c = itemType.getProperty("fbasedataid") != null
                ? new MulBasedataDynamicObjectCollection(itemType, this) : new DynamicObjectCollection(itemType, this);
        values.put(name, c);
        return c;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
