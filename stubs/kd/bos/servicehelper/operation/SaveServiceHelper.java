// Stand-in for the host platform: writes records to the record store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        Store.save(objects);
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        Store.save(objects);
    }
}
