/*
 * Stand-in for the platform API, used only to build and run these services here.
 * The values set on one object of an entity, which SaveServiceHelper.save inserts.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final String entityNumber;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
