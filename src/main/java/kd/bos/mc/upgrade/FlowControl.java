/*
 * Runs patch upgrades for a cluster and keeps their progress in the upgrade state entity that
 * UpgradeUtil reads. The two entry points differ only in their busy check and in where the
 * data-center list comes from. sepUpgrade tests each data center named in the patch info, while
 * defaultUpgrade tests the whole cluster and uses the list on the parameter. Both then go through
 * run, which saves a running record, deploys each patch in list order, restarts, and saves the
 * record again with the outcome, logs and end time.
 */
package kd.bos.mc.upgrade;

import java.util.Date;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.upgrade.UpgradeAgent;

/**
 * 升级流程控制：登记升级状态记录（mc_upgrade_state_entity），由平台部署补丁并重启服务，记录结果与日志
 */
public class FlowControl {

    private static final FlowControl INSTANCE = new FlowControl();

    public static FlowControl getFlowControl() {
        return INSTANCE;
    }

    /** 分应用升级：补丁信息所选的数据中心均不在升级中 */
    public JSONObject sepUpgrade(UpgradeParam param) {
        // The patch info's list, not param.dcIds, decides the busy check and is passed on to
        // deployment; it is split on commas and each entry is trimmed, so "1, 2" checks data
        // centers 1 and 2.
        String dcIds = param.patchInfo.dcIds;
        for (String dcId : dcIds.split(",")) {
            if (UpgradeUtil.isUpdating(param.envId, Long.parseLong(dcId.trim()))) {
                throw busy(param.envId);
            }
        }
        return run(param, dcIds);
    }

    /** 整集群升级：集群不在升级中 */
    public JSONObject defaultUpgrade(UpgradeParam param) {
        if (UpgradeUtil.isUpdating(param.envId)) {
            throw busy(param.envId);
        }
        return run(param, param.dcIds);
    }

    private static UpdateException busy(long envId) {
        return new UpdateException(String.format(ResManager.loadKDString("集群[%s]正在升级中，请稍后再试。", "FlowControl_0", "bos-mc-webapi"), envId));
    }

    /**
     * Saving the record as running before deployment makes later isUpdating checks see this
     * upgrade as in progress until the second save.
     */
    private JSONObject run(UpgradeParam param, String dcIds) {
        DynamicObject state = BusinessDataServiceHelper.newDynamicObject(UpgradeUtil.STATE_ENTITY);
        state.set("envid", param.envId);
        state.set("dcids", dcIds);
        state.set("type", param.upgradeType);
        // The model is stored as the enum constant's name, or null when unset.
        state.set("model", Objects.toString(param.upgradeModel, null));
        // Sets the flag that UpgradeUtil.isBGUpdating filters on; it is true only for the
        // blue-green upgrade type code.
        state.set("bluegreen", UpgradeType.BLUE_GREEN.getCode().equals(param.upgradeType));
        state.set("fromapi", param.fromApi);
        state.set("bigtablepack", param.bigTablePack);
        state.set("patches", String.join(",", param.patchInfo.patches));
        state.set("version", param.patchInfo.version);
        state.set("ignoredepend", param.patchInfo.ignoreDepend);
        state.set("state", UpgradeUtil.RUNNING);
        state.set("starttime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{state});
        JSONArray logs = new JSONArray();
        try {
            // A failing patch stops the loop, so later patches and the restart are skipped.
            for (String patch : param.patchInfo.patches) {
                logs.add(UpgradeAgent.run("deploy", param.envId, dcIds, patch, param.executeUnitMap));
            }
            logs.add(UpgradeAgent.run("restart", param.envId));
            state.set("state", "success");
        } catch (RuntimeException e) {
            logs.add(e.getMessage());
            state.set("state", "failed");
        }
        state.set("logs", logs.toJSONString());
        state.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{state});
        // The caller gets the saved record's field values as JSON, including state and logs.
        return new JSONObject(state.getValues());
    }
}
