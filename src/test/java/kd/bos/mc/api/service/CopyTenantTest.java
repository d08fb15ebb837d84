/*
 * Copies the sample tenant1 into cluster2 as t500 through CopyTenant. The copy is read back from
 * the saved store with CreateTenantServiceTest.tenant and compared field by field.
 */
package kd.bos.mc.api.service;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.api.StoreTestBase;

import org.junit.Test;

public class CopyTenantTest extends StoreTestBase {

    @Test
    public void copiesIntoAnotherCluster() throws Exception {
        String json = "{\"oldTenantNumber\":\"tenant1\",\"tenantNumber\":\"t500\",\"clusterNumber\":\"cluster2\"}";
        assertEquals(100, call("CopyTenant", json).get("errorcode"));
        JSONObject copy = CreateTenantServiceTest.tenant(reloadedStore(), "t500");
        // cluster2 resolves to environment id 3002. The name, both language rows and the first
        // entryentity1 value come from tenant1, while licensenum is 0 on the copy.
        assertEquals(3002L, copy.getJSONObject("cluster").getLongValue("id"));
        assertEquals("Tenant 1", copy.getString("name"));
        assertEquals(2, copy.getJSONArray("languageentry").size());
        assertEquals("blue", copy.getJSONArray("entryentity1").getJSONObject(0).getString("value"));
        assertEquals(0, copy.getIntValue("licensenum"));
        assertEquals("租户编码[t500]已存在，不能重复", call("CopyTenant", json).get("description"));
        // An unknown source tenant is reported with the looked-up field and the entity mc_tenants.
        assertEquals("数据[oldTenantNumber=nobody]在实体[mc_tenants]中不存在", call("CopyTenant",
                "{\"oldTenantNumber\":\"nobody\",\"tenantNumber\":\"t600\",\"clusterNumber\":\"cluster2\"}").get("description"));
    }
}
