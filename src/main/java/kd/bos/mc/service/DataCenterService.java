/*
 * Reads and writes data center records and their sub-database rows, converting between stored
 * records and the DataCenter and DataBase beans. getDataCenterById builds the full bean, looking
 * up any missing key numbers from the key entity. saveDataCenter inserts or updates the data
 * center, then replaces all of its sub-database rows. getCluster resolves a data center's cluster,
 * falling back to its tenant's, and the cluster-based listings filter through it. Split ids and
 * key numbers are stored as comma-separated text by the private join helper and read back by
 * split.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 数据中心服务：数据中心（mc_datacenter_entity）及其分库（mc_datacenter_db_entity）
 */
public class DataCenterService {

    public static final String ENTITY = "mc_datacenter_entity";
    public static final String DB_ENTITY = "mc_datacenter_db_entity";
    public static final String DBCONN_ENTITY = "mc_dbconnection_entity";
    /**
     * Fields read by getDataCenterById and getDataCenter. The same list is used when
     * saveDataCenter reloads an existing record before updating it.
     */
    private static final String DC_FIELDS = "id,number,name,tenantid,clusterid,enable,isdefault,adminphone,"
            + "dbreadonly,logintype,escluster,hasynchronized";
    /**
     * db_split holds comma-separated split ids and dbkeys holds comma-separated key numbers; join
     * writes both and split reads them back.
     */
    private static final String DB_FIELDS = "id,datacenterid,dbname,dbinstance,dbconnection,db_split,dbkeys,createstatus";
    private static final Logger LOGGER = LoggerBuilder.getLogger(DataCenterService.class);

    /**
     * 按id加载数据中心及其分库，不存在时为null
     */
    public static DataCenter getDataCenterById(Long id) {
        // Returns null both for a null id and for an id that has no stored record.
        if (Objects.isNull(id)) {
            return null;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, DC_FIELDS, new QFilter[]{new QFilter("id", "=", id)});
        if (Objects.isNull(row)) {
            return null;
        }
        DataCenter dc = new DataCenter();
        dc.setCenterId(row.getLong("id"));
        dc.setCode(row.getString("number"));
        dc.setDcName(row.getString("name"));
        dc.setTenantId(row.getLong("tenantid"));
        dc.setClusterId(row.getLong("clusterid"));
        dc.setEnable(row.getBoolean("enable"));
        dc.setDefault(row.getBoolean("isdefault"));
        dc.setAdminPhone(row.getString("adminphone"));
        dc.setDbReadOnly(row.getBoolean("dbreadonly"));
        dc.setLoginType(row.getString("logintype"));
        dc.setEsCluster(row.getLong("escluster"));
        dc.setSynchronize(row.getBoolean("hasynchronized"));
        List<DataBase> dataBases = new ArrayList<>();
        for (DynamicObject dbRow : BusinessDataServiceHelper.load(DB_ENTITY, DB_FIELDS,
                new QFilter[]{new QFilter("datacenterid", "=", id)})) {
            DataBase db = new DataBase();
            db.setId(dbRow.getLong("id"));
            db.setDcId(dc.getCenterId());
            db.setDbId(dbRow.getLong("dbconnection"));
            db.setDbName(dbRow.getString("dbname"));
            db.setDbinstance(dbRow.getString("dbinstance"));
            db.setCreated(dbRow.getBoolean("createstatus"));
            List<Long> splits = new ArrayList<>();
            // Every non-empty part of db_split must parse as a long. For example, "3, 5," gives
            // [3, 5].
            for (String split : split(dbRow.getString("db_split"))) {
                splits.add(Long.parseLong(split));
            }
            db.setSplitList(splits);
            List<String> keys = split(dbRow.getString("dbkeys"));
            // When no key numbers are stored, each split id is looked up in the key entity and its
            // number is used instead. Ids with no key record are skipped, so the key list can end
            // up shorter than the split list.
            if (keys.isEmpty()) {
                for (Long split : splits) {
                    DynamicObject key = QueryServiceHelper.queryOne(DbKeyService.ENTITY, "number",
                            new QFilter[]{new QFilter("id", "=", split)});
                    if (key != null) {
                        keys.add(key.getString("number"));
                    }
                }
            }
            db.setIds(keys);
            dataBases.add(db);
        }
        dc.setDataBaseList(dataBases);
        return dc;
    }

    /**
     * 数据中心所属集群id：数据中心自身的集群，否则取其租户的集群；都没有时为null
     */
    public static Long getCluster(long dcId) {
        // A missing data center gives null. A clusterid of 0 falls back to the tenant's cluster,
        // and a result of 0 from both, or a missing tenant, also gives null.
        DynamicObject dc = QueryServiceHelper.queryOne(ENTITY, "clusterid,tenantid", new QFilter[]{new QFilter("id", "=", dcId)});
        if (Objects.isNull(dc)) {
            return null;
        }
        long clusterId = dc.getLong("clusterid");
        if (clusterId == 0L) {
            DynamicObject tenant = QueryServiceHelper.queryOne(TenantService.ENTITY, "cluster",
                    new QFilter[]{new QFilter("id", "=", dc.getLong("tenantid"))});
            clusterId = Objects.isNull(tenant) ? 0L : tenant.getLong("cluster");
        }
        return clusterId == 0L ? null : clusterId;
    }

    /**
     * 编码是否已被其他数据中心使用
     *
     * @param id 排除的数据中心id，为空则不排除
     */
    public static boolean isExistNumber(String number, Long id) {
        // With a null id, every data center with this number counts, which suits a new record.
        // With an id, that record itself is excluded, which suits an update.
        QFilter filter = new QFilter("number", "=", number);
        if (Objects.nonNull(id)) {
            filter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{filter});
    }

    /**
     * 保存数据中心及其全部分库（分库按模型整体重写）。分库的数据库连接必须存在，
     * 同一数据库连接上的实例名不能被其他分库占用，否则抛出异常（调用方负责事务回滚）。
     */
    public static void saveDataCenter(DataCenter dc, long tenantId) {
        // A zero id, or an id with no stored record, leads to a new record. A non-zero id that is
        // not found is kept, so the new record is created under the caller's id. Only new records
        // get a createtime.
        DynamicObject row = dc.getCenterId() == 0L ? null : BusinessDataServiceHelper.loadSingle(ENTITY, DC_FIELDS,
                new QFilter[]{new QFilter("id", "=", dc.getCenterId())});
        if (Objects.isNull(row)) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            if (dc.getCenterId() != 0L) {
                row.set("id", dc.getCenterId());
            }
            row.set("createtime", new Date());
        }
        row.set("number", dc.getCode());
        row.set("name", dc.getDcName());
        row.set("tenantid", tenantId);
        // A zero cluster id leaves the stored clusterid unchanged, so this method cannot clear it.
        if (dc.getClusterId() != 0L) {
            row.set("clusterid", dc.getClusterId());
        }
        row.set("enable", CommonUtils.getBooleanValue(dc.isEnable()));
        row.set("isdefault", dc.isDefault());
        row.set("adminphone", dc.getAdminPhone());
        row.set("dbreadonly", dc.isDbReadOnly());
        row.set("logintype", dc.getLoginType());
        row.set("escluster", dc.getEsCluster());
        row.set("hasynchronized", CommonUtils.getBooleanValue(dc.isSynchronize()));
        row.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
        // Reads the id back after saving, which gives the id of a newly created record. That id
        // and the tenant id are then written into the bean.
        long dcId = row.getLong("id");
        dc.setCenterId(dcId);
        dc.setTenantId(tenantId);

        // All of this data center's sub-database rows are deleted before the list is written
        // again. The instance check below therefore sees only other data centers' rows and rows
        // already written in this loop. If two entries share a connection and instance, the second
        // one fails. When an exception is thrown, the earlier deletes and saves are left to the
        // caller's transaction.
        DeleteServiceHelper.delete(DB_ENTITY, new QFilter[]{new QFilter("datacenterid", "=", dcId)});
        for (DataBase db : dc.getDataBaseList()) {
            // The connection id must exist in the connection entity. Otherwise an
            // IllegalStateException is thrown with the localized message and the id.
            if (!QueryServiceHelper.exists(DBCONN_ENTITY, new QFilter[]{new QFilter("id", "=", db.getDbId())})) {
                throw new IllegalStateException(String.format(ResManager.loadKDString("数据库连接[%s]不存在",
                        "DataCenterService_0", "bos-mc-webapi"), db.getDbId()));
            }
            if (QueryServiceHelper.exists(DB_ENTITY, new QFilter[]{new QFilter("dbconnection", "=", db.getDbId())
                    .and(new QFilter("dbinstance", "=", db.getDbinstance()))})) {
                throw new IllegalStateException(String.format(ResManager.loadKDString("数据库实例[%s]已被其他分库使用",
                        "DataCenterService_1", "bos-mc-webapi"), db.getDbinstance()));
            }
            DynamicObject dbRow = BusinessDataServiceHelper.newDynamicObject(DB_ENTITY);
            // Reusing a non-zero id keeps the rewritten row under the same id it had before the
            // delete.
            if (db.getId() != 0L) {
                dbRow.set("id", db.getId());
            }
            dbRow.set("datacenterid", dcId);
            dbRow.set("dbname", db.getDbName());
            dbRow.set("dbinstance", db.getDbinstance());
            dbRow.set("dbconnection", db.getDbId());
            dbRow.set("db_split", join(db.getSplitList()));
            dbRow.set("dbkeys", join(db.getIds()));
            dbRow.set("createstatus", CommonUtils.getBooleanValue(db.isCreated()));
            SaveServiceHelper.save(new DynamicObject[]{dbRow});
            db.setId(dbRow.getLong("id"));
            db.setDcId(dcId);
        }
    }

    /**
     * 分库是否全部完成创库（没有分库时为否）
     */
    public static boolean completedDBCreate(List<DataBase> dataBases) {
        return !dataBases.isEmpty() && dataBases.stream().allMatch(DataBase::isCreated);
    }

    /**
     * 删除数据中心及其分库，成功时返回空串，否则返回失败原因
     */
    public static String deleteDBDataCenterById(Long id) {
        // Runs in a new transaction of its own, so both deletes commit or roll back together,
        // separately from any caller transaction.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Sub-database rows are deleted first. If no data center row is deleted, the
                // transaction is marked for rollback, which undoes the first delete, and a
                // localized not-found message is returned.
                DeleteServiceHelper.delete(DB_ENTITY, new QFilter[]{new QFilter("datacenterid", "=", id)});
                if (DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "=", id)}) == 0) {
                    h.markRollback();
                    return ResManager.loadKDString("数据中心不存在", "DataCenterService_2", "bos-mc-webapi");
                }
                return "";
            } catch (Exception e) {
                // Any failure is logged with its stack trace and rolled back. Its message is
                // returned instead of thrown, so callers detect success only by an empty string.
                h.markRollback();
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                return e.getMessage();
            }
        }
    }

    /**
     * 更新数据中心的已同步标志（"1"/"0"）
     */
    public static void updateHasSynchronized(long id, String value) {
        // Loads only the id and the flag, and does nothing when the record does not exist.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "id,hasynchronized", new QFilter[]{new QFilter("id", "=", id)});
        if (Objects.nonNull(row)) {
            row.set("hasynchronized", value);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /**
     * Splits on commas, trims each part and drops empty parts; null gives an empty list. The
     * result is a modifiable ArrayList because getDataCenterById adds key numbers to it. For
     * example, " a,,b " gives [a, b].
     */
    private static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        if (text != null) {
            Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(parts::add);
        }
        return parts;
    }

    /**
     * Joins the values' toString text with commas and no spaces, so split reverses it for values
     * that contain no commas. An empty list gives an empty string.
     */
    private static String join(List<?> values) {
        StringBuilder text = new StringBuilder();
        for (Object value : values) {
            text.append(text.length() == 0 ? "" : ",").append(value);
        }
        return text.toString();
    }

    /**
     * 按id查询数据中心记录，不存在时为null
     */
    public static DynamicObject getDataCenter(long dcId) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, DC_FIELDS, new QFilter[]{new QFilter("id", "=", dcId)});
    }

    /**
     * 租户下全部数据中心的id
     */
    public static List<Long> getDataCenterIds(long tenantId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject dc : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("tenantid", "=", tenantId)})) {
            ids.add(dc.getLong("id"));
        }
        return ids;
    }

    /**
     * 集群下已启用的数据中心
     */
    public static List<DataCenter> getEnableDCByClusterID(long envId) {
        List<DataCenter> dataCenters = new ArrayList<>();
        // Queries every enabled data center and resolves each one's cluster with getCluster. A
        // data center with no cluster of its own therefore matches through its tenant's cluster.
        // Each match is then fully loaded.
        for (DynamicObject dc : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("enable", "=", "1")})) {
            // envId is boxed to a Long, so a data center whose cluster resolves to null never
            // matches.
            if (Objects.equals(getCluster(dc.getLong("id")), envId)) {
                dataCenters.add(getDataCenterById(dc.getLong("id")));
            }
        }
        return dataCenters;
    }

    /**
     * 集群下指定id（逗号分隔）的数据中心；onlyEnable 为真时只取已启用的
     */
    public static List<DataCenter> getDataCenters(long envId, String dcIds, boolean onlyEnable) {
        List<DataCenter> dataCenters = new ArrayList<>();
        // Each id part must parse as a long. Unknown ids and data centers of another cluster are
        // skipped, and so are disabled ones when onlyEnable is set. For example, "4,9" with envId
        // 2 keeps 4 only if getCluster(4) is 2.
        for (String id : split(dcIds)) {
            DataCenter dc = getDataCenterById(Long.parseLong(id));
            if (dc != null && Objects.equals(getCluster(dc.getCenterId()), envId) && (!onlyEnable || dc.isEnable())) {
                dataCenters.add(dc);
            }
        }
        return dataCenters;
    }

    /**
     * 数据中心是否属于该租户
     */
    public static boolean isExistTenant(long dcId, long tenantId) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("id", "=", dcId).and(new QFilter("tenantid", "=", tenantId))});
    }
}
