/*
 * Maps an upgrade state record, using the field names FlowControl writes, to a history entry.
 */
package kd.bos.mc.upgrade.transformer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** 升级状态记录转为升级历史的JSON */
public class UpgradeStateTransformer {

    public static JSONObject getHistoricalUpgradeJson(JSONObject statusLog) {
        // An ordered object, so keys appear in insertion order: updateId, then the copied fields,
        // then logs.
        JSONObject json = new JSONObject(true);
        json.put("updateId", statusLog.getLong("id"));
        for (String key : new String[]{"envid", "dcids", "type", "state", "patches", "starttime", "endtime"}) {
            json.put(key, statusLog.get(key));
        }
        // logs is stored as a JSON array string, so it is parsed back into an array instead of
        // being returned as text.
        json.put("logs", JSON.parseArray(statusLog.getString("logs")));
        return json;
    }
}
