/*
 * Decides whether the current request user may access a tenant record. checkRights compares the
 * context user id with two fixed values, the admin flag from UserUtils, the API user from
 * getApiUserId and the tenant's creator field.
 */
package kd.bos.mc.utils;

import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 苍穹开放接口工具：API用户及租户访问权限
 */
public class OpenApiHelper {

    /**
     * 苍穹平台调用管理云接口所用的API用户id，无则为0
     */
    public static long getApiUserId() {
        // Takes whichever single user flagged isapiuser the query returns; the result is 0 when no
        // such user exists.
        DynamicObject user = QueryServiceHelper.queryOne(UserUtils.USER_ENTITY, "id",
                new QFilter[]{new QFilter("isapiuser", "=", Boolean.TRUE)});
        return Objects.isNull(user) ? 0L : user.getLong("id");
    }

    public static DynamicObject getTenant(long tenantId) {
        return BusinessDataServiceHelper.loadSingle(tenantId, "mc_tenants");
    }

    /**
     * 管理员、API用户及租户创建人可访问该租户
     */
    public static boolean checkRights(DynamicObject tenant) {
        if (Objects.isNull(tenant)) {
            return false;
        }
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // The cheap id comparisons come first, and isAdmin and getApiUserId, which each run a
        // query, are reached only when those fail. Long.parseLong throws if the context user id is
        // not numeric.
        return userId == 0L || userId == -1L || UserUtils.isAdmin() || userId == getApiUserId()
                || userId == tenant.getLong("creator");
    }
}
