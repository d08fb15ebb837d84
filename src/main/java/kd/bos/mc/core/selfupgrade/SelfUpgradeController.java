/*
 * Records one self-upgrade run. It builds a mc_selfupgrade_log object, runs the upgrade agent
 * synchronously, saves the object with its timing and output, and returns its id.
 */
package kd.bos.mc.core.selfupgrade;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.upgrade.UpgradeAgent;

/** 管理云自升级：登记升级记录（mc_selfupgrade_log），由平台替换并重建数据 */
public class SelfUpgradeController {

    public static long startUpgrade(Map<String, Object> params) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mc_selfupgrade_log");
        log.set("params", JSON.toJSONString(params));
        log.set("starttime", new Date());
        log.set("log", UpgradeAgent.run("selfupgrade", log.getPkValue()));
        // Set as soon as run returns. If run throws, the method exits before the save and no log
        // row is written.
        log.set("state", "success");
        log.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getLong("id");
    }
}
