/*
 * Creates a stored database connection record from a DbConnection bean, copying each bean field
 * into the matching entity field and returning the id the save produced.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.entity.DbConnectionEntity;
import kd.bos.mc.mode.DbConnection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据库连接服务
 */
public class DbConnectionService {

    public static final String ENTITY = "mc_dbconnection_entity";

    /**
     * 新增数据库连接，返回其id
     */
    public static long saveDbConnection(DbConnection conn) {
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dc.set(DbConnectionEntity.NAME, conn.getName());
        dc.set(DbConnectionEntity.DBTYPE, conn.getType());
        dc.set(DbConnectionEntity.IP, conn.getIp());
        dc.set(DbConnectionEntity.PORT, conn.getPort());
        dc.set(DbConnectionEntity.URLS, conn.getUrls());
        dc.set(DbConnectionEntity.USERNAME, conn.getUserName());
        dc.set(DbConnectionEntity.PASSWORD, conn.getPassword());
        dc.set(DbConnectionEntity.INSTANCENAME, conn.getInstanceName());
        dc.set(DbConnectionEntity.ISCLUSTER, conn.isCluster());
        SaveServiceHelper.save(new DynamicObject[]{dc});
        // The id is read after the save, so it is the one assigned to the new record. Each call
        // creates a new record, even for identical settings.
        return dc.getLong(DbConnectionEntity.ID);
    }
}
