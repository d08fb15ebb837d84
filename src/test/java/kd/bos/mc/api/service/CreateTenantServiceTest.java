/*
 * Creates tenants through CreateTenantService and inspects the rows saved under mc_tenants in the
 * store file. It then checks the messages for a duplicate number, an unknown cluster and a missing
 * required field. The static tenant helper is also used by other tests to read tenants back.
 */
package kd.bos.mc.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.api.StoreTestBase;

import org.junit.Test;

public class CreateTenantServiceTest extends StoreTestBase {

    /**
     * Parses the whole store text and returns the first mc_tenants row whose billno matches, or
     * null when none does.
     */
    static JSONObject tenant(String store, String billno) {
        return JSON.parseObject(store).getJSONArray("mc_tenants").stream().map(t -> (JSONObject) t)
                .filter(t -> billno.equals(t.getString("billno"))).findFirst().orElse(null);
    }

    @Test
    public void createsTwoTenantsAndRefusesDuplicates() throws Exception {
        // data is itself a JSON string holding domainName, so it is escaped twice inside this
        // literal.
        assertEquals(100, call("CreateTenantService", "{\"tenantId\":\"t200\",\"enterpriseName\":\"Acme\","
                + "\"envNum\":\"cluster1\",\"timeZoneId\":8001,\"languageIDs\":\"7002, 7001\","
                + "\"data\":\"{\\\"domainName\\\":\\\"acme.example\\\"}\"}").get("errorcode"));
        assertEquals(100, call("CreateTenantService",
                "{\"tenantId\":\"t300\",\"enterpriseName\":\"Beta\",\"envNum\":\"cluster1\"}").get("errorcode"));
        String store = reloadedStore();
        JSONObject acme = tenant(store, "t200");
        // envNum cluster1 resolves to environment id 3001.
        assertEquals(3001L, acme.getJSONObject("cluster").getLongValue("id"));
        assertEquals(8001L, acme.getLongValue("timezone"));
        assertEquals("acme.example", acme.getString("domainname"));
        assertEquals("", acme.getString("prodinstcode"));
        // The spaced languageIDs list is accepted, and the first language row must be en_US.
        assertEquals("en_US", acme.getJSONArray("languageentry").getJSONObject(0).getString("langnumber"));
        // signature must be exactly 64 characters.
        assertEquals(64, acme.getString("signature").length());
        JSONObject beta = tenant(store, "t300");
        // Without languageIDs, t300 gets language 7001 and a single language row.
        assertEquals(7001L, beta.getLongValue("language"));
        assertEquals(1, beta.getJSONArray("languageentry").size());
        // The create writes a success log line naming the enterprise into the store.
        assertTrue(store.contains("调用创建租户接口创建租户[Beta]成功。"));

        assertEquals("该租户编码[t300]已存在。", call("CreateTenantService",
                "{\"tenantId\":\"t300\",\"enterpriseName\":\"B\",\"envNum\":\"cluster1\"}").get("description"));
        assertEquals("该编码[none]的集群不存在。", call("CreateTenantService",
                "{\"tenantId\":\"t400\",\"enterpriseName\":\"B\",\"envNum\":\"none\"}").get("description"));
        // A missing enterpriseName is named in the required-parameter message.
        assertEquals("存在必填参数为空：enterpriseName",
                call("CreateTenantService", "{\"tenantId\":\"t400\",\"envNum\":\"cluster1\"}").get("description"));
    }
}
