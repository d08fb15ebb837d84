/*
 * Pushes the gray strategy rows saved by GrayUserService to the platform, with one agent call per
 * row of this cluster.
 */
package kd.bos.mc.upgrade.gray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.upgrade.UpgradeAgent;

/** 将集群的灰度策略发布到集群 */
public class GrayStrategyProcessor {

    private final long envId;

    public GrayStrategyProcessor(long envId) {
        this.envId = envId;
    }

    public void doDeploy() {
        for (DynamicObject row : QueryServiceHelper.query(GrayUserService.ENTITY, "*", new QFilter[]{new QFilter("envid", "=", envId)})) {
            // Passes the data center, the group and the comma-joined user list as stored; when the
            // cluster has no rows, nothing is sent.
            UpgradeAgent.run("graystrategy", envId, row.getString("dcid"), row.getString("appgroup"), row.getString("users"));
        }
    }
}
