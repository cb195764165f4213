// Stand-in for the host platform (kd.bos): the data type of a DataSet field.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class DataType implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", Date.class);
    public static final DataType TimestampType = new DataType("Timestamp", java.sql.Timestamp.class);
    public static final DataType DoubleType = new DataType("Double", Double.class);
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public String getName() {
        return name;
    }

    /** The type of a value's class. */
    public static DataType of(Object v) {
        if (v instanceof String) {
            return StringType;
        }
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof Integer) {
            return IntegerType;
        }
        if (v instanceof BigDecimal) {
            return BigDecimalType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        if (v instanceof java.sql.Timestamp) {
            return TimestampType;
        }
        return v instanceof Date ? DateType : v instanceof Double ? DoubleType : AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
