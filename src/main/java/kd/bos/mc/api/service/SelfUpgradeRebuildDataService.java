/*
 * Triggers a self-upgrade through the API and records an operation log with the new upgrade id. It
 * returns a JSON object whose url field points at the log view for that upgrade.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.core.selfupgrade.SelfUpgradeController;
import kd.bos.mc.utils.Tools;

@McApiAuth(type = 5)
public class SelfUpgradeRebuildDataService extends McApiService {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // The upgrade starts with an empty parameter map. The returned id ties the log entry and
        // the URL to this run.
        long updateId = SelfUpgradeController.startUpgrade(new HashMap<>());

        Map<String, String> urlMap = new HashMap<>();
        // For example, an upgrade id of 42 yields the context URL followed by
        // ?selfUpdateLogs=true&updateId=42.
        String url = CommonUtils.getMCDomainContextUrl() + "?selfUpdateLogs=true&updateId=" + updateId;
        urlMap.put("url", url);
        Tools.addLog("mc_selfconf_entity", ResManager.loadKDString("调用自升级接口", "SelfUpgradeRebuildDataService_0", "bos-mc-webapi", new Object[0]),
                String.format(ResManager.loadKDString("触发自升级成功，升级ID为%s", "SelfUpgradeRebuildDataService_1", "bos-mc-webapi",
                        new Object[0]), updateId));

        return success(ResManager.loadKDString("触发自升级成功", "SelfUpgradeRebuildDataService_2",
                "bos-mc-webapi", new Object[0]),
                JSON.toJSONString(urlMap));
    }

}
