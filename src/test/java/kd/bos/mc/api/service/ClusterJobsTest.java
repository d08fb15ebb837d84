/*
 * Drives EditCluster and CopyCluster through the shared call helper and checks both the JSON reply
 * and the store file as a second run reads it. The sample store already holds cluster1, which is
 * refused deletion as upgrading. c2 exists only after the first create in a test.
 */
package kd.bos.mc.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kd.bos.mc.api.StoreTestBase;

import org.junit.Test;

public class ClusterJobsTest extends StoreTestBase {

    /**
     * Full create request for c2 naming two machines. The refusal test swaps machine1 for an
     * unknown name to reach the machine check.
     */
    private static final String NEW_C2 = "{\"clusterNumber\":\"c2\",\"operation\":\"new\",\"clusterName\":\"Cluster 2\","
            + "\"zkUrl\":\"127.0.0.1:2181\",\"serviceUrl\":\"http://127.0.0.1:8080\",\"description\":\"d\","
            + "\"appstoreMachine\":\"machine1\",\"staticRSMachine\":\"machine2\",\"zkPassword\":\"pw\"}";

    @Test
    public void editClusterNewModifyDelete() throws Exception {
        assertEquals(100, call("EditCluster", NEW_C2).get("errorcode"));
        String store = reloadedStore();
        // The store must hold the new number and the static-resource machine, and the zkPassword
        // only in the enc:-prefixed form given here.
        assertTrue(store.contains("\"c2\"") && store.contains("\"machine2\"") && store.contains("\"enc:cHc=\""));
        // The create also adds an mc.tenant.timezone entry to the store.
        assertTrue(store.contains("\"mc.tenant.timezone\""));
        // Sending the identical create again hits the duplicate name-or-number check.
        assertEquals("集群名称或编码已经存在", call("EditCluster", NEW_C2).get("description"));
        // A modify carries only the number and the field being changed.
        assertEquals(100, call("EditCluster", "{\"clusterNumber\":\"c2\",\"operation\":\"modify\",\"clusterName\":\"Cluster 2b\"}").get("errorcode"));
        assertTrue(reloadedStore().contains("\"Cluster 2b\""));
        assertEquals(100, call("EditCluster", "{\"clusterNumber\":\"c2\",\"operation\":\"delete\"}").get("errorcode"));
        assertFalse(reloadedStore().contains("\"c2\""));
        // A second delete finds no c2 and names it as missing.
        assertEquals("集群[c2]不存在", call("EditCluster", "{\"clusterNumber\":\"c2\",\"operation\":\"delete\"}").get("description"));
    }

    @Test
    public void editClusterRefusesUpgradingAndUnknownMachine() throws Exception {
        assertEquals("当前集群正在升级，不能删除",
                call("EditCluster", "{\"clusterNumber\":\"cluster1\",\"operation\":\"delete\"}").get("description"));
        assertEquals("机器[nope]不存在", call("EditCluster", NEW_C2.replace("machine1", "nope")).get("description"));
    }

    @Test
    public void copyCluster() throws Exception {
        assertEquals(100, call("EditCluster", NEW_C2).get("errorcode"));
        assertEquals(100, call("CopyCluster", "{\"oldClusterNumber\":\"c2\",\"clusterNumber\":\"c3\",\"clusterName\":\"Cluster 3\"}").get("errorcode"));
        assertTrue(reloadedStore().contains("\"Cluster 3\""));
        // Copying to c4 with the name Cluster 3, which is already taken, gives errorcode 602, so
        // names are checked on copy too.
        assertEquals(602, call("CopyCluster", "{\"oldClusterNumber\":\"c2\",\"clusterNumber\":\"c4\",\"clusterName\":\"Cluster 3\"}").get("errorcode"));
    }
}
