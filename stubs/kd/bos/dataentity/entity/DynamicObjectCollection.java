// Stand-in for the host platform: the rows of an entry (child table) or a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.db.DB;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String entityName;

    public DynamicObjectCollection(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entityName);
        row.set("id", DB.genLongId(entityName));
        add(row);
        return row;
    }
}
