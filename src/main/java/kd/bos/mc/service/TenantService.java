package kd.bos.mc.service;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租户服务
 */
public class TenantService {

    public static final String ENTITY = "mc_tenants";

    /**
     * 按条件查询租户id，不存在时为0
     */
    public static long getId(QFilter filter) {
        DynamicObject tenant = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{filter});
        return Objects.isNull(tenant) ? 0L : tenant.getLong("id");
    }

    /**
     * 按租户编码(billno)加载租户，不存在时为null
     */
    public static kd.bos.mc.mode.Tenant getTenantByTenantNumber(String tenantNumber) {
        DynamicObject tenant = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(ENTITY, "*",
                new QFilter[]{new QFilter("billno", "=", tenantNumber)});
        return Objects.isNull(tenant) ? null : new kd.bos.mc.mode.Tenant(tenant);
    }

    /**
     * 租户编码是否已被其他租户使用
     *
     * @param id 排除的租户id，0表示不排除
     */
    public static boolean isExistNumber(String tenantNumber, long id) {
        QFilter filter = new QFilter("billno", "=", tenantNumber);
        if (id != 0L) {
            filter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{filter});
    }

    /**
     * 保存租户：新租户分配id并记录创建人，已有租户合并保存
     */
    public static void updateTenant(kd.bos.mc.mode.Tenant tenant) {
        if (tenant.getId() == 0L) {
            tenant.set("id", kd.bos.db.DB.genLongId(ENTITY));
        }
        if (Objects.isNull(tenant.get("creator"))) {
            tenant.set("creator", Long.parseLong(kd.bos.context.RequestContext.get().getUserId()));
        }
        update(tenant);
    }

    /**
     * 保存已加载并修改的租户
     */
    public static void update(kd.bos.mc.mode.Tenant tenant) {
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{tenant});
    }

    /**
     * 按租户编码查询租户id，不存在时为0
     */
    public static long getTenantIdByNumber(String tenantNumber) {
        return getId(new QFilter("billno", "=", tenantNumber));
    }

    /**
     * 租户所属集群id，租户不存在时为null
     */
    public static Long getClusterId(long tenantId) {
        DynamicObject tenant = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(tenantId, ENTITY);
        if (Objects.isNull(tenant)) {
            return null;
        }
        return Objects.isNull(tenant.get("cluster")) ? tenant.getLong("clusterid") : tenant.getLong("cluster");
    }
}
