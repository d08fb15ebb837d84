/*
 * Updates tenant1 through UpdateTenantService, with the changed fields nested under data and
 * languageIDs at the top level. It then reads the tenant back from the saved store.
 */
package kd.bos.mc.api.service;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.api.StoreTestBase;

import org.junit.Test;

public class UpdateTenantServiceTest extends StoreTestBase {

    @Test
    public void updatesNameTimeZoneClusterAndLanguages() throws Exception {
        assertEquals(100, call("UpdateTenantService", "{\"tenantId\":\"tenant1\",\"languageIDs\":\"7001,7003\","
                + "\"data\":{\"enterpriseName\":\"Renamed\",\"timeZoneId\":8002,\"envNum\":\"cluster2\"}}")
                .get("errorcode"));
        JSONObject tenant = CreateTenantServiceTest.tenant(reloadedStore(), "tenant1");
        assertEquals("Renamed", tenant.getString("name"));
        assertEquals(8002L, tenant.getLongValue("timezone"));
        // envNum moves the tenant to cluster2, which shows up in the cluster reference's number.
        assertEquals("cluster2", tenant.getJSONObject("cluster").getString("number"));
        // Afterwards the second language row is zh_TW.
        assertEquals("zh_TW", tenant.getJSONArray("languageentry").getJSONObject(1).getString("langnumber"));
    }

    @Test
    public void refusesUnknownTenantAndMissingFields() throws Exception {
        // An unknown tenant number is reported as missing.
        assertEquals("该编号[nobody]的租户不存在。", call("UpdateTenantService", "{\"tenantId\":\"nobody\","
                + "\"data\":{\"enterpriseName\":\"x\",\"timeZoneId\":8002,\"envNum\":\"cluster2\"}}").get("description"));
        // A missing timeZoneId is refused, and an unknown one is refused with its code.
        assertEquals("时区信息不能为空", call("UpdateTenantService",
                "{\"tenantId\":\"tenant1\",\"data\":{\"enterpriseName\":\"x\",\"envNum\":\"cluster2\"}}").get("description"));
        assertEquals("该编码[9999]的时区不存在。", call("UpdateTenantService", "{\"tenantId\":\"tenant1\","
                + "\"data\":{\"enterpriseName\":\"x\",\"timeZoneId\":9999,\"envNum\":\"cluster2\"}}").get("description"));
        // None of the refused updates changed the stored name.
        assertEquals("Tenant 1", CreateTenantServiceTest.tenant(reloadedStore(), "tenant1").getString("name"));
    }
}
