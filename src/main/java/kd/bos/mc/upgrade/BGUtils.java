/*
 * Blue-green release helpers over cluster records: a cluster opts in with its bluegreen flag and
 * names a partner cluster through greenenvid. getGreenClusterId resolves that partner, and both
 * settings checks build on it, returning an empty string when everything is in place and a
 * localized message otherwise. execBGClusterToggle asks the upgrade agent to switch, then swaps
 * the two records' service and ZooKeeper addresses and saves both together. Callers should run it
 * only after checkBGSettings returns empty, because it reads the green record directly.
 */
package kd.bos.mc.upgrade;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.Tools;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.upgrade.UpgradeAgent;
import kd.bos.util.StringUtils;

/**
 * 蓝绿发布：集群记录的 bluegreen 为真时开启，greenenvid 为其绿集群；切换时两集群互换服务地址与ZK地址
 */
public class BGUtils {

    private static DynamicObject env(long envId) {
        return BusinessDataServiceHelper.loadSingle(envId, EnvironmentService.ENTITY);
    }

    public static boolean isBGDeploy(long envId) {
        DynamicObject env = env(envId);
        return Objects.nonNull(env) && env.getBoolean("bluegreen");
    }

    /** 绿集群id，无时为0 */
    public static long getGreenClusterId(long envId) {
        DynamicObject env = env(envId);
        long greenId = Objects.isNull(env) ? 0L : env.getLong("greenenvid");
        // A green id counts only when it is non-zero and its record still loads; e.g. greenenvid 5
        // with no cluster 5 gives 0, so callers need to test only for 0.
        return greenId != 0L && Objects.nonNull(env(greenId)) ? greenId : 0L;
    }

    /** 蓝绿配置不完整时返回提示，否则为空 */
    public static String checkBGSettings(long envId) {
        long greenId = getGreenClusterId(envId);
        if (greenId == 0L) {
            return ResManager.loadKDString("该集群未配置绿集群。", "BGUtils_0", "bos-mc-webapi");
        }
        DynamicObject green = env(greenId);
        // Both addresses are required because the toggle swaps exactly these two fields; either
        // one empty yields the second message.
        return StringUtils.isEmpty(green.getString("serviceurl")) || StringUtils.isEmpty(green.getString("zkurl"))
                ? ResManager.loadKDString("绿集群未配置服务地址或ZK地址。", "BGUtils_1", "bos-mc-webapi") : "";
    }

    /** 另需绿集群有启用的数据中心 */
    public static String checkDcBSettings(long envId) {
        String msg = checkBGSettings(envId);
        // The data-center check runs only when the basic settings passed, so an earlier message is
        // returned unchanged instead of being replaced.
        return StringUtils.isEmpty(msg) && EnvironmentService.getEnableDcIds(getGreenClusterId(envId)).isEmpty()
                ? ResManager.loadKDString("绿集群无启用的数据中心。", "BGUtils_2", "bos-mc-webapi") : msg;
    }

    /** 切换蓝绿集群 */
    public static void execBGClusterToggle(long envId) {
        DynamicObject blue = env(envId);
        DynamicObject green = env(getGreenClusterId(envId));
        // The agent is called before any field changes, so if it throws, neither record is altered
        // or saved.
        UpgradeAgent.run("bgtoggle", envId, green.getLong("id"));
        // value keeps blue's original before it is overwritten; e.g. blue A and green B become
        // blue B and green A, for each key in turn.
        for (String key : new String[]{"serviceurl", "zkurl"}) {
            Object value = blue.get(key);
            blue.set(key, green.get(key));
            green.set(key, value);
        }
        // Both records go into one save call, so the swapped pair is stored together.
        SaveServiceHelper.save(new DynamicObject[]{blue, green});
        Tools.addLog(EnvironmentService.ENTITY, ResManager.loadKDString("蓝绿切换", "BGUtils_3", "bos-mc-webapi"),
                blue.getString("number") + " <-> " + green.getString("number"));
    }
}
