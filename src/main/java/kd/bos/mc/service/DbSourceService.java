/*
 * Finds the shard of a data center that carries the sys key and loads that shard's database record
 * by its id.
 */
package kd.bos.mc.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.DataBase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据源（数据中心分库）服务
 */
public class DbSourceService {

    public static final String SYS_KEY = "sys";

    /**
     * 分库中带系统库标识（sys）的那个分库记录，没有时为null
     */
    public static DynamicObject getSysDbSource(List<DataBase> dataBases) {
        for (DataBase db : dataBases) {
            // The first shard whose ids contain "sys" wins and later shards are not examined, so
            // at most one record is loaded.
            if (db.getIds().contains(SYS_KEY)) {
                return BusinessDataServiceHelper.loadSingle(DataCenterService.DB_ENTITY,
                        "id,datacenterid,dbname,dbinstance,dbconnection,db_split", new QFilter[]{new QFilter("id", "=", db.getId())});
            }
        }
        return null;
    }
}
