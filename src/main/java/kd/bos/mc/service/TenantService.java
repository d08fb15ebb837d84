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
     * 按租户编码获取租户，不存在时为null
     */
    public static kd.bos.mc.mode.Tenant getTenantByTenantNumber(String number) {
        kd.bos.dataentity.entity.DynamicObject tenant = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(
                ENTITY, "id,billno,clusterid", new QFilter[]{new QFilter("billno", "=", number)});
        return Objects.isNull(tenant) ? null : new kd.bos.mc.mode.Tenant(tenant);
    }
}
