/*
 * Stand-in for the platform API, used only to build and run these services here.
 * Inserts each object's values into its entity's table, with a new id where none is set.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.servicehelper.QueryServiceHelper;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Map<String, Object> values = obj.getValues();
            if (values.get("id") == null) {
                values.put("id", ID.genLongId());
            }
            List<String> columns = new ArrayList<>();
            for (String property : values.keySet()) {
                columns.add(QueryServiceHelper.column(property));
            }
            String sql = "INSERT INTO " + QueryServiceHelper.table(obj.getEntityNumber()) + " ("
                    + String.join(", ", columns) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
            DB.execute(QueryServiceHelper.ROUTE, sql, values.values().toArray());
        }
        return dataEntities;
    }
}
