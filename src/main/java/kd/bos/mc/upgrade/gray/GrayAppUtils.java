/*
 * Looks up, per product, the application group stored in the gray strategy records that
 * GrayUserService writes for this cluster.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 集群灰度应用 */
public class GrayAppUtils {

    private final long envId;

    public GrayAppUtils(long envId) {
        this.envId = envId;
    }

    /** 产品的灰度应用分组（取自灰度策略），无时为null */
    public String getAppGroup(String prod) {
        // Filters on this cluster and the product number and reads a single row; when no row
        // matches, the result is null and callers must handle it.
        DynamicObject row = QueryServiceHelper.queryOne(GrayUserService.ENTITY, "appgroup",
                new QFilter[]{new QFilter("envid", "=", envId).and(new QFilter("prodnum", "=", prod))});
        return Objects.isNull(row) ? null : row.getString("appgroup");
    }
}
