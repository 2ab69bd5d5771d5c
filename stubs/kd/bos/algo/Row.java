/*
 * Stand-in for the platform API, used only to build and run these services here.
 * A value is found by the name the caller uses, whatever letter case the database reports.
 */
package kd.bos.algo;

import java.util.Map;
import java.util.TreeMap;

public class Row {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(String[] fieldNames, Object[] values) {
        for (int i = 0; i < fieldNames.length; i++) {
            this.values.put(fieldNames[i], values[i]);
        }
    }

    public Object get(String field) {
        if (!values.containsKey(field)) {
            throw new IllegalArgumentException("no field " + field + " in row " + values.keySet());
        }
        return values.get(field);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        Object value = get(field);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
