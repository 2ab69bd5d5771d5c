/*
 * Stand-in for the platform API, used only to build and run these services here.
 * Entity x is table t_x, field y is column fy and id is fid. Rows carry the field names as the
 * caller wrote them.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

/**
 * Builds one SELECT from the comma-separated fields, the non-null filters joined by AND, the order
 * keys (desc or ascending) and a LIMIT when top is positive, then runs it through DB on ROUTE; any
 * name that is not all word characters throws IllegalArgumentException.
 */
public class QueryServiceHelper {

    public static final DBRoute ROUTE = new DBRoute("basedata");

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /**
     * top limits the rows when it is above zero.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        List<String> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            columns.add(column(field.trim()) + " AS \"" + field.trim() + "\"");
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", columns))
                .append(" FROM ").append(table(entityName));
        List<Object> params = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                conditions.add(filter.toSql(params));
            }
        }
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conditions));
        }
        if (orderBys != null && !orderBys.isBlank()) {
            List<String> orders = new ArrayList<>();
            for (String order : orderBys.split(",")) {
                String[] parts = order.trim().split("\\s+");
                orders.add(column(parts[0]) + (parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? " DESC" : ""));
            }
            sql.append(" ORDER BY ").append(String.join(", ", orders));
        }
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        return DB.queryDataSet(algoKey, ROUTE, sql.toString(), params.toArray());
    }

    public static String table(String entityName) {
        return "t_" + checkName(entityName);
    }

    public static String column(String field) {
        return "id".equals(field) ? "fid" : "f" + checkName(field);
    }

    private static String checkName(String name) {
        if (!name.matches("\\w+")) {
            throw new IllegalArgumentException("bad name " + name);
        }
        return name;
    }
}
