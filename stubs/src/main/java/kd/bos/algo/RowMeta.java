// Stand-in for the host platform (kd.bos): the fields of a DataSet.
package kd.bos.algo;

public class RowMeta implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public RowMeta(String[] names, DataType[] types) {
        fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    /** Index of a field by name (case-insensitive, as in SQL); throws when missing. */
    public int getFieldIndex(String name) {
        int i = getFieldIndex(name, false);
        if (i < 0) {
            throw new AlgoException("field not found: " + name);
        }
        return i;
    }

    public int getFieldIndex(String name, boolean failIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name) || name.equalsIgnoreCase(fields[i].getAlias())) {
                return i;
            }
        }
        if (failIfMissing) {
            throw new AlgoException("field not found: " + name);
        }
        return -1;
    }
}
