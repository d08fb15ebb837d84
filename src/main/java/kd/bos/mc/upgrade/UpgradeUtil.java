/*
 * Tells whether a cluster, one of its data centers, or its blue-green release is upgrading, by
 * querying state records whose state is running. FlowControl writes these records and checks them
 * before starting. The class also builds the PatchInfo objects that FlowControl deploys.
 */
package kd.bos.mc.upgrade;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 升级工具：根据升级状态记录（mc_upgrade_state_entity）判断集群/数据中心是否正在升级
 */
public class UpgradeUtil {

    /**
     * FlowControl also creates its records in this entity, so both sides name the same one.
     */
    public static final String STATE_ENTITY = "mc_upgrade_state_entity";
    /**
     * The state FlowControl stores while an upgrade runs; it is replaced with success or failed at
     * the end.
     */
    public static final String RUNNING = "running";

    /**
     * 集群是否正在升级
     */
    public static boolean isUpdating(long envId) {
        return QueryServiceHelper.exists(STATE_ENTITY, new QFilter[]{
                new QFilter("envid", "=", envId).and(new QFilter("state", "=", RUNNING))});
    }

    /**
     * 集群下的数据中心是否正在升级；未指定数据中心的升级记录覆盖整个集群
     */
    public static boolean isUpdating(long envId, long dcId) {
        for (DynamicObject state : QueryServiceHelper.query(STATE_ENTITY, "dcids", new QFilter[]{
                new QFilter("envid", "=", envId).and(new QFilter("state", "=", RUNNING))})) {
            String dcIds = state.getString("dcids");
            // A running record with no data centers listed is a whole-cluster upgrade, so it
            // blocks every data center of the cluster.
            if (dcIds == null || dcIds.trim().isEmpty()) {
                return true;
            }
            // Ids are compared as trimmed strings; e.g. dcids "1001, 1002" and dcId 1002 match on
            // the second entry.
            for (String id : dcIds.split(",")) {
                if (Objects.equals(id.trim(), String.valueOf(dcId))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 集群是否正在进行蓝绿发布（蓝集群的发布在其绿集群上执行）
     */
    public static boolean isBGUpdating(long envId) {
        // getGreenClusterId gives 0 when there is no green cluster, so the list is then envId and
        // 0.
        List<Long> envIds = Arrays.asList(envId, BGUtils.getGreenClusterId(envId));
        // Only records flagged bluegreen count, so an ordinary running upgrade on either cluster
        // does not make this true.
        return QueryServiceHelper.exists(STATE_ENTITY, new QFilter[]{new QFilter("envid", "in", envIds)
                .and(new QFilter("state", "=", RUNNING)).and(new QFilter("bluegreen", "=", Boolean.TRUE))});
    }

    /** DM 补丁信息 */
    public static PatchInfo getPatchInfo(long envId, List<String> urls, String version, String dcIds, String type) {
        return new PatchInfo(urls, version, type, false);
    }

    /** 分应用补丁信息 */
    public static PatchInfo createSepPatchInfo(List<String> patchPaths, Environment env, List<DataCenter> dcs, boolean ignoreDepend) {
        PatchInfo patchInfo = new PatchInfo(patchPaths, null, "sep_upgrade", ignoreDepend);
        // Joins the data-center ids in list order, e.g. centers 3 and 7 give "3,7", the form that
        // sepUpgrade splits.
        patchInfo.dcIds = dcs.stream().map(dc -> String.valueOf(dc.getCenterId())).collect(Collectors.joining(","));
        return patchInfo;
    }
}
