/*
 * Builds typed readers on one abstract get by field name, so every row implementation converts
 * values the same way. Numbers pass straight through, text is parsed, and null or empty values
 * become 0L, false or null depending on the type.
 */
package kd.epm.emr.common.adjust.model.row;

/** A row of adjustment data, read by field name whatever it was loaded as (a data set row or an entity row). */
public interface IDynamicRow {
    Object get(String field);

    default Long getLong(String field) {
        Object v = get(field);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        // Text is parsed with Long.valueOf, so "12" gives 12, but "1.5" or "abc" throws
        // NumberFormatException; null or empty gives 0.
        return v == null || v.toString().isEmpty() ? 0L : Long.valueOf(v.toString());
    }

    default Boolean getBoolean(String field) {
        Object v = get(field);
        // True for Boolean true, for the text "1" (so a Number 1 also counts through its text), or
        // for "true" in any case; everything else, null included, is false.
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || Boolean.parseBoolean(v.toString()));
    }

    default java.math.BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v instanceof java.math.BigDecimal) {
            return (java.math.BigDecimal) v;
        }
        // Unlike getLong, null or empty gives null rather than zero; unparsable text throws
        // NumberFormatException.
        return v == null || v.toString().isEmpty() ? null : new java.math.BigDecimal(v.toString());
    }

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    /** The id held by a basedata field (stored as field or as field_id / field.id). */
    default Long getBaseDataId(String field) {
        // Tries field, then field_id, then field.id, stopping at the first non-null value, which
        // is then converted the same way getLong does.
        Object v = get(field);
        if (v == null) {
            v = get(field + "_id");
        }
        if (v == null) {
            v = get(field + ".id");
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.valueOf(v.toString());
    }
}
