/*
 * Tests the console services that publish data to ZooKeeper. Before each test the test ZooKeeper
 * server is started if it is not running. Each test calls a service by name through the base class
 * and treats errorcode 100 as success. It then reads the written node back through
 * DefaultZookeeperSender, usually for environment 3001 and once for a cluster the test creates
 * itself. Store contents are checked through reloadedStore, and refusals are checked by other
 * error codes (601, 622) or by description text.
 */
package kd.bos.mc.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.McApiLauncher;
import kd.bos.mc.api.StoreTestBase;
import kd.bos.mc.api.ZkTestServer;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.orm.Store;

import org.junit.Before;
import org.junit.Test;

public class ZkJobsTest extends StoreTestBase {

    @Before
    public void zk() throws Exception {
        ZkTestServer.ensureRunning();
    }

    /**
     * The node path is the sender's common property path for environment 3001 plus the key; for
     * example, "mc.tenant.tenant1.data" is read below that environment's root.
     */
    private String node(String key) throws Exception {
        DefaultZookeeperSender zk = new DefaultZookeeperSender(3001L);
        return zk.getData(zk.getCommonPropPath() + key);
    }

    @Test
    public void publishTenantWritesDataCenters() throws Exception {
        Map<String, Object> r = call("PublishTenantService", "{\"tenantId\":\"tenant1\",\"dcId\":5001}");
        assertEquals(r.toString(), 100, ((Number) r.get("errorcode")).intValue());
        // The node holds a JSON array of data centers. datacenterid is compared as the string
        // "5001" even though the request sent the number 5001.
        JSONArray dcs = JSON.parseArray(node("mc.tenant.tenant1.data"));
        assertTrue(dcs.toString(), dcs.stream().anyMatch(dc -> "5001".equals(((JSONObject) dc).getString("datacenterid"))));
        // An unknown tenant is expected to fail with a description that names the tenant id.
        r = call("PublishTenantService", "{\"tenantId\":\"nobody\"}");
        assertTrue(String.valueOf(r.get("description")).contains("nobody"));
    }

    @Test
    public void releaseClusterReports() throws Exception {
        Map<String, Object> r = call("ReleaseClusterService", "{\"clusterName\":\"cluster1\"}");
        assertEquals(r.toString(), 100, ((Number) r.get("errorcode")).intValue());
        // The reply's data must name the mc.environment.data node, and that node must list
        // tenant1.
        assertTrue(r.get("data").toString().contains("mc.environment.data"));
        assertTrue(node("mc.environment.data").contains("tenant1"));
        r = call("ReleaseClusterService", "{\"clusterName\":\"nocluster\"}");
        // For an unknown cluster only "not 100" is required, not a specific error code.
        assertTrue(r.toString(), ((Number) r.get("errorcode")).intValue() != 100);
    }

    @Test
    public void isvInfoSavedEncodedAndDeployed() throws Exception {
        // info is escaped twice, once for Java and once for JSON. The service therefore receives
        // the text ["isvA"] as a string, not as an array.
        Map<String, Object> r = call("DataSaveIsvService", "{\"tenantId\":\"tenant1\",\"dcId\":5001,\"info\":\"[\\\"isvA\\\"]\"}");
        assertEquals(r.toString(), 100, ((Number) r.get("errorcode")).intValue());
        String stored = JSON.parseObject(reloadedStore()).getJSONArray("mc_datasave_isv_entity").getJSONObject(0).getString("value");
        // The stored value decodes back to the request text, so it was saved encoded; with the
        // stub Encrypters that is "enc:" plus Base64.
        assertEquals("[\"isvA\"]", kd.bos.encrypt.Encrypters.decode(stored));
        // The ZooKeeper node maps the data center id "5001" to the same encoded text, not to the
        // plain one.
        assertEquals(stored, JSON.parseObject(node("mc.tenant.tenant1.isv")).getString("5001"));
        // a store that cannot be written at commit (called without the launcher, which writes it
        // again afterwards): an error, and nothing is published
        Store.find("mc_tenants", null);
        // The store file is replaced by a directory at the same path, so writing it at commit
        // fails. The assertion makes sure both steps took effect.
        assertTrue(store.delete() && store.mkdir());
        DataSaveIsvService service = new DataSaveIsvService();
        Map<String, Object> params = JSON.parseObject("{\"tenantId\":\"tenant1\",\"dcId\":5001,\"info\":\"isvB\"}");
        assertTrue(service.beforeCustomService(params));
        // toJson pulls errorcode out of the result by reflection, so the reply can be read like
        // one from call.
        r = JSON.parseObject(McApiLauncher.toJson(service.doCustomService(params)));
        assertEquals(r.toString(), 601, ((Number) r.get("errorcode")).intValue());
        // The node still holds the isvA value from the first call, so the failed save published
        // nothing.
        assertEquals(stored, JSON.parseObject(node("mc.tenant.tenant1.isv")).getString("5001"));
    }

    @Test
    public void languageWithoutLicenceRefused() throws Exception {
        Map<String, Object> r = call("AddLanguageService", "{\"clusterNum\":\"cluster1\",\"tenantId\":\"tenant1\",\"languages\":[\"en_US\"]}");
        // The stub License holds no group. With it, the en_US request is expected to be refused
        // with 622.
        assertEquals(r.toString(), 622, ((Number) r.get("errorcode")).intValue());
        r = call("AddLanguageService", "{\"clusterNum\":\"cluster1\",\"tenantId\":\"tenant1\",\"languages\":[\"xx\"]}");
        // An unrecognized language code gives 601, an error code distinct from the licence
        // refusal.
        assertEquals(r.toString(), 601, ((Number) r.get("errorcode")).intValue());
    }

    @Test
    public void jobsRunOnConsoleMadeClusterAndTenant() throws Exception {
        // The cluster and tenant are created through the console services themselves, and their
        // results are not checked here. The later release is what verifies them.
        call("EditCluster", "{\"clusterNumber\":\"zc1\",\"operation\":\"new\",\"clusterName\":\"ZC 1\",\"zkUrl\":\"127.0.0.1:2181\","
                + "\"zkPath\":\"/zroot\",\"serviceUrl\":\"http://127.0.0.1:8080\",\"description\":\"d\"}");
        call("CreateTenantService", "{\"tenantId\":\"zt1\",\"enterpriseName\":\"Zed\",\"envNum\":\"zc1\"}");
        Map<String, Object> r = call("ReleaseClusterService", "{\"clusterName\":\"zc1\"}");
        assertEquals(r.toString(), 100, ((Number) r.get("errorcode")).intValue());
        // The id of the new environment is found by its number zc1 in the reloaded store, because
        // EditCluster's reply is not used.
        long envId = JSON.parseObject(reloadedStore()).getJSONArray("mc_environment_entity").stream()
                .map(e -> (JSONObject) e).filter(e -> "zc1".equals(e.getString("number"))).findFirst().get().getLongValue("id");
        DefaultZookeeperSender zk = new DefaultZookeeperSender(envId);
        // The common path is built from zkPath plus "/mc/" plus the cluster number plus "/":
        // "/zroot" and "zc1" give "/zroot/mc/zc1/".
        assertEquals("/zroot/mc/zc1/", zk.getCommonPropPath());
        JSONObject env = JSON.parseObject(zk.getData("/zroot/mc/zc1/mc.environment.data"));
        assertEquals("test", env.getString("type"));
        // The tenants field holds the tenant list as JSON text, with just the tenant created
        // above.
        assertEquals("[\"zt1\"]", env.getString("tenants"));
        r = call("AddLanguageService", "{\"clusterNum\":\"zc1\",\"tenantId\":\"zt1\",\"languages\":[\"zh_CN\"]}");
        assertEquals(r.toString(), 100, ((Number) r.get("errorcode")).intValue());
        // zh_CN is accepted for zt1, and the languages node holds the requested list as JSON text.
        assertEquals("[\"zh_CN\"]", zk.getData("/zroot/mc/zc1/mc.tenant.zt1.languages"));
    }

    @Test
    public void forbiddingRuleSavedAndSynced() throws Exception {
        // A forbidding rule for data center 5001 on the btnsave key of bd_material, with a time
        // window spanning the present.
        String rule = "{\"dataCenterId\":5001,\"formId\":\"bd_material\",\"type\":2,\"key\":\"btnsave\","
                + "\"methodName\":\"save\",\"entryMethod\":2,\"startTime\":\"2020-01-01 00:00:00\","
                + "\"endTime\":\"2099-01-01 00:00:00\"}";
        Map<String, Object> r = call("CreateServiceForbidden", rule);
        assertEquals(r.toString(), 100, ((Number) r.get("errorcode")).intValue());
        // The rule is synced to a node keyed by tenant and data center, and it is also saved as a
        // record.
        assertTrue(node("mc.tenant.tenant1.5001.serviceforbidden").contains("btnsave"));
        assertTrue(reloadedStore().contains("mc_service_forbidden_entity"));
        // The same rule with entryMethod 1 instead of 2 is refused with a parameter error in the
        // description.
        r = call("CreateServiceForbidden", rule.replace("\"entryMethod\":2", "\"entryMethod\":1"));
        assertTrue(r.toString(), r.get("description").toString().contains("获取功能参数异常"));
    }
}
