/*
 * Serializable result row that keeps its values in a LinkedHashMap keyed by field key, so a value
 * can be read by key or by column position. A key lookup falls back to the lowercase key, and a
 * position lookup follows insertion order.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnalysisDataResultRow implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Insertion order is the column order that getValue(int) relies on; passing setValues a map
     * with no order, such as a HashMap, would scramble the positions.
     */
    private Map<String, Object> values = new LinkedHashMap<>();

    public AnalysisDataResultRow() {
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public void setValues(Map<String, Object> values) {
        this.values = values;
    }

    public Object getValue(String fieldKey) {
        // The exact key is tried first; e.g. with "amount" stored, getValue("Amount") misses here
        // and finds the value on the lowercase retry below.
        if (values.containsKey(fieldKey)) {
            return values.get(fieldKey);
        }
        // An absent null key returns null here instead of reaching toLowerCase.
        return fieldKey == null ? null : values.get(fieldKey.toLowerCase());
    }

    /** The i-th value, in the order the values were put (the column order). */
    public Object getValue(int index) {
        // All values are copied on every call, so reading n columns by index makes n copies; an
        // index out of range, negative included, gives null.
        List<Object> list = new ArrayList<>(values.values());
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public void setValue(String fieldKey, Object value) {
        values.put(fieldKey, value);
    }
}
