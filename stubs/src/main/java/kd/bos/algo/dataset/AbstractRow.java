// Stand-in for the host platform (kd.bos): a DataSet row over an array of values.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class AbstractRow implements Row, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final RowMeta meta;
    private final Object[] values;

    public AbstractRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public String getString(String field) {
        return getString(meta.getFieldIndex(field));
    }

    public Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(new BigDecimal(v.toString().trim()).longValue());
    }

    public Long getLong(String field) {
        return getLong(meta.getFieldIndex(field));
    }

    public Integer getInteger(int index) {
        Long v = getLong(index);
        return v == null ? null : v.intValue();
    }

    public Integer getInteger(String field) {
        return getInteger(meta.getFieldIndex(field));
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public BigDecimal getBigDecimal(String field) {
        return getBigDecimal(meta.getFieldIndex(field));
    }

    public Boolean getBoolean(int index) {
        Object v = get(index);
        return v == null ? null : v instanceof Boolean ? (Boolean) v
                : v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    public Boolean getBoolean(String field) {
        return getBoolean(meta.getFieldIndex(field));
    }

    public Date getDate(int index) {
        return (Date) get(index);
    }

    public Date getDate(String field) {
        return getDate(meta.getFieldIndex(field));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
