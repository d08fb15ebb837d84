// Stand-in for the host platform: deletes records from the record store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, filters);
    }
}
