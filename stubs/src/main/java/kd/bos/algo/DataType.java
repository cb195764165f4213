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

    /** The value as this type's Java type; throws AlgoException when it cannot be converted. */
    public Object convertValue(Object v) {
        if (v == null || javaType.isInstance(v)) {
            return v;
        }
        String s = v.toString().trim();
        try {
            if (javaType == String.class) {
                return s;
            }
            if (javaType == Long.class) {
                return new BigDecimal(s).longValueExact();
            }
            if (javaType == Integer.class) {
                return new BigDecimal(s).intValueExact();
            }
            if (javaType == BigDecimal.class) {
                return new BigDecimal(s);
            }
            if (javaType == Double.class) {
                return Double.valueOf(s);
            }
            if (javaType == Boolean.class) {
                if ("1".equals(s) || "true".equalsIgnoreCase(s) || "0".equals(s) || "false".equalsIgnoreCase(s)) {
                    return "1".equals(s) || "true".equalsIgnoreCase(s);
                }
            } else if (Date.class.isAssignableFrom(javaType)) {
                Date d = s.length() > 10 ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s)
                        : new java.text.SimpleDateFormat("yyyy-MM-dd").parse(s);
                return javaType == java.sql.Timestamp.class ? new java.sql.Timestamp(d.getTime()) : d;
            } else if (javaType == Object.class) {
                return v;
            }
        } catch (NumberFormatException | ArithmeticException | java.text.ParseException e) {
            throw new AlgoException("cannot convert " + v + " to " + name);
        }
        throw new AlgoException("cannot convert " + v + " to " + name);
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
