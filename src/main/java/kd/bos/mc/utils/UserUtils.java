/*
 * Checks, with one exists query, whether the request user's id has a mc_user_entity row with
 * isadmin set.
 */
package kd.bos.mc.utils;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 管理云用户工具
 */
public class UserUtils {

    public static final String USER_ENTITY = "mc_user_entity";

    /**
     * 当前用户是否为管理员
     */
    public static boolean isAdmin() {
        String userId = RequestContext.get().getUserId();
        return QueryServiceHelper.exists(USER_ENTITY,
                new QFilter[]{new QFilter("id", "=", userId), new QFilter("isadmin", "=", Boolean.TRUE)});
    }
}
