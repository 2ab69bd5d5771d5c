/*
 * Stand-in for the platform API, used only to build and run these services here.
 * A condition with =, like or in on one field, joined to others by and() and or(), turned into a
 * parameterised WHERE clause over the entity's columns.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.servicehelper.QueryServiceHelper;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{" AND ", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{" OR ", filter});
        return this;
    }

    /**
     * Returns the SQL of this filter and its joined filters, in the order they were joined, and
     * adds their values to params.
     */
    public String toSql(List<Object> params) {
        String sql = condition(params);
        for (Object[] nest : nests) {
            sql = "(" + sql + nest[0] + ((QFilter) nest[1]).toSql(params) + ")";
        }
        return sql;
    }

    private String condition(List<Object> params) {
        String column = QueryServiceHelper.column(property);
        switch (cp.toLowerCase()) {
            case "=":
                params.add(value);
                return column + " = ?";
            case "like":
                params.add(value);
                return column + " LIKE ?";
            case "in":
                Collection<?> values = (Collection<?>) value;
                if (values.isEmpty()) {
                    return "1 = 0";
                }
                params.addAll(values);
                return column + " IN (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
            default:
                throw new IllegalArgumentException("unsupported operator " + cp);
        }
    }
}
