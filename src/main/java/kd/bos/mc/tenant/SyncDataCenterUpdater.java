/*
 * Publishes one data center to its cluster's ZooKeeper after a series of checks, then records the
 * sync on the data center row. synchronizeDataCenter checks, in order, the tenant, the enabled
 * cluster, each shard's database connection and, when needYZJ is set, the eid of getYzjCompany. It
 * fails with IllegalStateException at the first problem. Only then does deploy rewrite the
 * tenant's data center list node, and the sync time, count and cluster are saved last, so a
 * failure in deploy leaves the row unchanged.
 */
package kd.bos.mc.tenant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.WelkinLoginUtil;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 同步数据中心：校验租户、集群、数据库连接与云之家配置，将数据中心写入集群ZK中租户的数据中心节点，并记录同步时间与次数
 */
public class SyncDataCenterUpdater {

    private static final Logger LOGGER = LoggerBuilder.getLogger(SyncDataCenterUpdater.class);

    /**
     * Node holding the JSON array of all data centers of one tenant, filled with the common prop
     * path and the tenant number.
     */
    private static final String DC_ZK_PATH = "%smc.tenant.%s.data";

    public static void synchronizeDataCenter(DataCenter dataCenter, boolean needYZJ, boolean synchronize) throws Exception {
        DynamicObject tenant = QueryServiceHelper.queryOne(TenantService.ENTITY, "id,billno",
                new QFilter[]{new QFilter("id", "=", dataCenter.getTenantId())});
        if (Objects.isNull(tenant)) {
            throw new IllegalStateException(ResManager.loadKDString("数据中心所属租户不存在", "SyncDataCenterUpdater_0", "bos-mc-webapi"));
        }
        Long clusterId = DataCenterService.getCluster(dataCenter.getCenterId());
        // A data center without a cluster id skips the query and fails the check below, just as a
        // missing cluster does.
        DynamicObject cluster = Objects.isNull(clusterId) ? null : QueryServiceHelper.queryOne("mc_environment_entity",
                "id,enable", new QFilter[]{new QFilter("id", "=", clusterId)});
        if (Objects.isNull(cluster) || !cluster.getBoolean("enable")) {
            throw new IllegalStateException(ResManager.loadKDString("数据中心所属集群不存在或已禁用", "SyncDataCenterUpdater_1", "bos-mc-webapi"));
        }
        for (DataBase db : dataCenter.getDataBaseList()) {
            // Each shard's db id must exist as a connection record; the first missing one aborts
            // before anything is written.
            if (!QueryServiceHelper.exists(DataCenterService.DBCONN_ENTITY, new QFilter[]{new QFilter("id", "=", db.getDbId())})) {
                throw new IllegalStateException(String.format(ResManager.loadKDString("分库[%1$s]的数据库连接[%2$s]不存在",
                        "SyncDataCenterUpdater_2", "bos-mc-webapi"), db.getDbName(), db.getDbId()));
            }
        }
        if (needYZJ && StringUtils.isEmpty(dataCenter.getYzjCompany().getEid())) {
            throw new IllegalStateException(ResManager.loadKDString("云之家企业号为空", "SyncDataCenterUpdater_3", "bos-mc-webapi"));
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(DataCenterService.ENTITY, "id,number,name,enable,synctime,synccount",
                new QFilter[]{new QFilter("id", "=", dataCenter.getCenterId())});
        deploy(row, tenant.getString("billno"), clusterId);
        row.set("synctime", new Date());
        // With synchronize true the stored count goes up by one, e.g. 4 becomes 5; otherwise it is
        // reset to 1.
        row.set("synccount", synchronize ? row.getLong("synccount") + 1 : 1L);
        row.set("clusterid", clusterId);
        SaveServiceHelper.save(new DynamicObject[]{row});
        LOGGER.info("data center {} synchronized to cluster {}", dataCenter.getCenterId(), clusterId);
    }

    /** 替换租户数据中心节点中该数据中心的原有条目 */
    private static void deploy(DynamicObject dc, String tenantNumber, long clusterId) throws Exception {
        DefaultZookeeperSender sender = new DefaultZookeeperSender(clusterId);
        String key = String.format(DC_ZK_PATH, sender.getCommonPropPath(), tenantNumber);
        // A missing or empty node starts a new array.
        String data = sender.checkExists(key) ? sender.getData(key) : "";
        JSONArray dataCenters = StringUtils.isEmpty(data) ? new JSONArray() : JSON.parseArray(data);
        for (Iterator<Object> iterator = dataCenters.iterator(); iterator.hasNext(); ) {
            // Entries are matched as strings by datacenterid against the row id, and only the
            // first match is removed. The fresh entry is then appended at the end, so the synced
            // data center moves to the last position.
            if (dc.getString("id").equals(((JSONObject) iterator.next()).getString("datacenterid"))) {
                iterator.remove();
                break;
            }
        }
        dataCenters.add(WelkinLoginUtil.fetchDataCenterInfo(dc, sender.getEnvNum()));
        sender.setData(key, dataCenters.toJSONString());
    }
}
