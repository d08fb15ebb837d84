package kd.bos.mc.mode;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 租户
 */
public class Tenant {

    private final DynamicObject tenant;

    public Tenant(DynamicObject tenant) {
        this.tenant = tenant;
    }

    public long getId() {
        return tenant.getLong("id");
    }

    /** 租户编码 */
    public String getBillNo() {
        return tenant.getString("billno");
    }

    /** 租户所在集群；集群记录不存在时只含id */
    public DynamicObject getCluster() {
        long clusterId = tenant.getLong("clusterid");
        DynamicObject cluster = BusinessDataServiceHelper.loadSingle(clusterId, "mc_environment_entity");
        if (Objects.isNull(cluster)) {
            cluster = new DynamicObject("mc_environment_entity");
            cluster.set("id", clusterId);
        }
        return cluster;
    }
}
