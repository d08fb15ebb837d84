// Stand-in for the host platform: loads and creates business records in the record store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * Ignores selectFields, so every stored field is loaded, unlike the platform, which loads only
     * the named fields.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return Store.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = Store.find(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, "id", new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject object = new DynamicObject(entityName);
        object.set("id", DB.genLongId(entityName));
        return object;
    }
}
