/*
 * Exercises the data-center services (create, add database, enable or disable, sync and delete)
 * against the sample store. As the refusal messages show, 5001 starts enabled, 5002 is neither
 * initialized nor given a sys database, and 5003 is upgrading. The sync test also needs a live
 * ZooKeeper. It writes the tenant's data node through DefaultZookeeperSender before the call and
 * reads it back afterwards.
 */
package kd.bos.mc.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import kd.bos.mc.api.StoreTestBase;
import kd.bos.mc.api.ZkTestServer;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

import org.junit.Test;

public class DataCenterJobsTest extends StoreTestBase {

    /**
     * A shared prefix left open, so each call either appends dataCenterNum or just closes the
     * object.
     */
    private static final String CREATE = "{\"tenantId\":\"tenant1\",\"adminPhone\":\"13812345678\",\"templateId\":2001,\"DBConnectionId\":8001";

    @Test
    public void createTwoDataCenters() throws Exception {
        Map<String, Object> result = call("CreateDataCenterService", CREATE + ",\"dataCenterNum\":\"dcA\"}");
        assertEquals(100, result.get("errorcode"));
        // The reply masks the admin phone, keeping the first three and last four digits.
        assertTrue(String.valueOf(result.get("data")).contains("138****5678"));
        // Without dataCenterNum the create still succeeds. Afterwards the store holds the
        // mc_dca_sys and mc_dca_fi schemas for dcA and a value beginning with tenant1_.
        assertEquals(100, call("CreateDataCenterService", CREATE + "}").get("errorcode"));
        String store = reloadedStore();
        assertTrue(store.contains("\"mc_dca_sys\"") && store.contains("\"mc_dca_fi\"") && store.contains("\"tenant1_"));
        assertEquals("数据中心编码[dcA]已存在。", call("CreateDataCenterService", CREATE + ",\"dataCenterNum\":\"dcA\"}").get("description"));
    }

    @Test
    public void addDataBaseAndRollback() throws Exception {
        // mc_dc1_sys is already used by another data center's database, so adding it to 5002 is
        // refused. The refusal must leave 5002's existing mc_dc2_fi entry in place.
        assertEquals("数据库实例[mc_dc1_sys]已被其他分库使用",
                call("AddDataBaseService", "{\"dcId\":5002,\"dbId\":8001,\"dbKey\":\"sys\",\"dbSchema\":\"mc_dc1_sys\"}").get("description"));
        assertTrue(reloadedStore().contains("\"mc_dc2_fi\""));
        // dbKey may list several keys separated by commas.
        assertEquals(100, call("AddDataBaseService", "{\"dcId\":5002,\"dbId\":8001,\"dbKey\":\"sys,fi\",\"dbSchema\":\"mc_dc2_sys\"}").get("errorcode"));
        assertTrue(reloadedStore().contains("\"mc_dc2_sys\""));
        // 5001 is enabled, so any edit to it is refused.
        assertEquals("不允许对已启用的数据中心进行编辑。",
                call("AddDataBaseService", "{\"dcId\":5001,\"dbId\":8001,\"dbKey\":\"hr\",\"dbSchema\":\"abc\"}").get("description"));
    }

    @Test
    public void editStatus() throws Exception {
        // Enabling 5002 fails because it is not initialized and disabling 5003 fails because it is
        // upgrading. Enabling 5003 succeeds and is logged.
        assertEquals("数据中心未初始化，不能启用", call("EditDbCenterStatus", "{\"dcId\":5002,\"status\":true}").get("description"));
        assertEquals("数据中心正在升级，不能禁用", call("EditDbCenterStatus", "{\"dcId\":5003,\"status\":false}").get("description"));
        assertEquals(100, call("EditDbCenterStatus", "{\"dcId\":5003,\"status\":true}").get("errorcode"));
        assertTrue(reloadedStore().contains("调用接口启用数据中心[5003]成功"));
    }

    @Test
    public void sync() throws Exception {
        // 5002 has no sys database, so sync stops there, and an unknown id gets the not-found
        // message.
        assertEquals("未配置系统库(sys)，请先配置完整再重试", call("SyncDataCenterService", "{\"dataCenterId\":5002}").get("description"));
        assertEquals("该编号[5999]的数据中心不存在。", call("SyncDataCenterService", "{\"dataCenterId\":5999}").get("description"));
        ZkTestServer.ensureRunning();
        DefaultZookeeperSender zk = new DefaultZookeeperSender(3001L);
        // Seeds the tenant's node with a stale entry for 5001 and an entry for another data
        // center, 5004.
        zk.setData(zk.getCommonPropPath() + "mc.tenant.tenant1.data", "[{\"datacenterid\":\"5001\",\"name\":\"old\"},{\"datacenterid\":\"5004\"}]");
        assertEquals(100, call("SyncDataCenterService", "{\"dataCenterId\":5001}").get("errorcode"));
        assertTrue(reloadedStore().contains("\"synccount\""));
        String node = zk.getData(zk.getCommonPropPath() + "mc.tenant.tenant1.data");
        // After the sync, the 5004 entry stays first, the 5001 entry is replaced by the current
        // one named Data center 1, and the stale name is gone.
        assertTrue(node, node.startsWith("[{\"datacenterid\":\"5004\"},{") && node.contains("\"name\":\"Data center 1\"") && !node.contains("old"));
    }

    @Test
    public void delete() throws Exception {
        // Only a data center that is neither enabled nor upgrading can be deleted. Deleting 5002
        // removes its mc_dc2_fi database too, and a second delete reports it missing.
        assertEquals("该编号[5001]的数据中心已经启用，无法删除。", call("DeleteDataCenterService", "{\"dataCenterId\":5001}").get("description"));
        assertEquals("该编号[5003]的数据中心正在升级，无法删除。", call("DeleteDataCenterService", "{\"dataCenterId\":5003}").get("description"));
        assertEquals(100, call("DeleteDataCenterService", "{\"dataCenterId\":5002}").get("errorcode"));
        assertFalse(reloadedStore().contains("\"mc_dc2_fi\""));
        assertEquals("该编号[5002]的数据中心不存在。", call("DeleteDataCenterService", "{\"dataCenterId\":5002}").get("description"));
    }
}
