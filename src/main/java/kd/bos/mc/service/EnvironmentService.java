/*
 * Reads cluster records from the environment entity by number or id and derives values from them:
 * the id, the microservice URL ending in a slash, a wrapped Environment model, deployment rows for
 * several clusters and the sorted ids of enabled data centers. Each lookup returns null when the
 * record is missing, except getDeployInfo, which throws.
 */
package kd.bos.mc.service;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.Environment;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 集群(环境)服务
 */
public class EnvironmentService {

    public static final String ENTITY = "mc_environment_entity";

    /**
     * 按集群编码加载集群，不存在时为null
     */
    public static DynamicObject getEnv4Num(String envNum) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,name",
                new QFilter[]{new QFilter("number", "=", envNum)});
    }

    /**
     * 按集群编码获取集群id，不存在时为null
     */
    public static Long getEnvironmentId(String number) {
        DynamicObject env = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{new QFilter("number", "=", number)});
        return Objects.isNull(env) ? null : env.getLong("id");
    }

    /**
     * 集群微服务地址（以"/"结尾），集群不存在或未配置时为null
     */
    public static String getMserviceUrl(Long envId) {
        if (Objects.isNull(envId)) {
            return null;
        }
        DynamicObject env = QueryServiceHelper.queryOne(ENTITY, "serviceurl", new QFilter[]{new QFilter("id", "=", envId)});
        String url = Objects.isNull(env) ? null : env.getString("serviceurl");
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        // Trimming comes before the slash check, so "abc/ " becomes "abc/" and "abc" becomes
        // "abc/".
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * 获取集群，不存在时为null
     */
    public static Environment getEnvironment(long envId) {
        DynamicObject env = BusinessDataServiceHelper.loadSingle(envId, ENTITY);
        return Objects.isNull(env) ? null : new Environment(env);
    }

    /** 集群发布信息，无记录时报错 */
    public static DynamicObject[] getDeployInfo(java.util.List<Long> envIds) {
        DynamicObject[] envs = BusinessDataServiceHelper.load(ENTITY, "*", new QFilter[]{new QFilter("id", "in", envIds)});
        // Only an empty result for the whole id list throws; when at least one id matches, ids
        // that match nothing are silently dropped.
        if (envs.length == 0) {
            throw new IllegalArgumentException(kd.bos.dataentity.resource.ResManager.loadKDString("集群不存在：", "EnvironmentService_0", "bos-mc-webapi") + envIds);
        }
        return envs;
    }

    /** 集群下已启用数据中心的id */
    public static java.util.Set<String> getEnableDcIds(long envId) {
        // The TreeSet removes duplicates and sorts the ids as strings, so "10" comes before "9".
        return DataCenterService.getEnableDCByClusterID(envId).stream().map(dc -> String.valueOf(dc.getCenterId()))
                .collect(java.util.stream.Collectors.toCollection(java.util.TreeSet::new));
    }
}
