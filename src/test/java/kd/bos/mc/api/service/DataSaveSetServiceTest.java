/*
 * Saves key-value settings for data center 5001 through DataSaveSetService, then checks the
 * setting rows and the call statistics left in the store.
 */
package kd.bos.mc.api.service;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.api.StoreTestBase;

import org.junit.Test;

public class DataSaveSetServiceTest extends StoreTestBase {

    @Test
    public void savesKeysAndCountsLogins() throws Exception {
        assertEquals(100, call("DataSaveSetService", "{\"DCID\":\"5001\",\"key\":\"theme\",\"value\":\"dark\"}").get("errorcode"));
        // Saving theme again overwrites its value rather than adding a row, so the two keys leave
        // exactly two rows.
        assertEquals(100, call("DataSaveSetService", "{\"DCID\":\"5001\",\"key\":\"theme\",\"value\":\"light\"}").get("errorcode"));
        assertEquals(100, call("DataSaveSetService", "{\"DCID\":\"5001\",\"key\":\"cosmic_guard\",\"value\":\"on\"}").get("errorcode"));
        JSONObject store = JSON.parseObject(reloadedStore());
        JSONArray rows = store.getJSONArray("mc_datasave_entity");
        assertEquals(2, rows.size());
        assertEquals("light", rows.getJSONObject(0).getString("value"));
        // After these three calls, the first mc_api_statistical row must read a count of 2.
        assertEquals(2, store.getJSONArray("mc_api_statistical").getJSONObject(0).getIntValue("count"));
        // A missing value is named in the required-parameter message.
        assertEquals("存在必填参数为空：value",
                call("DataSaveSetService", "{\"DCID\":\"5001\",\"key\":\"x\"}").get("description"));
    }
}
