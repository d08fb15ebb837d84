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
     * 按租户编码（billno）查询租户id，不存在时为0
     */
    public static long getTenantIdByNumber(String number) {
        return getId(new QFilter("billno", "=", number));
    }
}
