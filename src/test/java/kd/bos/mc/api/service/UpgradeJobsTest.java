/*
 * Covers the upgrade services: the separate upgrade that lists patch folders over SSH,
 * self-upgrade links, blue-green deploy and switch, and a gray strategy with its completion and
 * rollback tasks. Blue-green and gray services are called by full or package-qualified class name,
 * and the rest by short service name. The first test also needs the local sshd, the key named in
 * mc.ssh.key and a real directory under /tmp/mc-patches.
 */
package kd.bos.mc.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.api.StoreTestBase;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.Test;

/** The separate upgrade lists the patch warehouse over this machine's sshd (root, ~/.ssh/mc_ci_key, see .ci/run). */
public class UpgradeJobsTest extends StoreTestBase {

    private static final String BG_DEPLOY = "kd.bos.mc.api.service.bluegreen.BlueGreenDeployForDMService";
    private static final String BG_SWITCH = "kd.bos.mc.api.service.bluegreen.BlueGreenSwitchService";
    /**
     * Package prefix, completed with the service's class name at each call.
     */
    private static final String GRAY = "kd.bos.mc.api.service.gray.";

    /**
     * The limit bounds all SSH work in this test, including the failing logins at the end.
     */
    @Test(timeout = 60000)
    public void sepUpgradeListsPatchWarehouseAndRecordsState() throws Exception {
        File warehouse = new File("/tmp/mc-patches");
        warehouse.mkdirs();
        // Creates a fresh app directory holding one patch folder p1. The service must list it back
        // as the app name followed by p1/.
        File app = Files.createTempDirectory(warehouse.toPath(), "app").toFile();
        new File(app, "p1").mkdir();
        System.setProperty("mc.ssh.key", System.getProperty("user.home") + "/.ssh/mc_ci_key");
        // The %s takes the cluster number for each call.
        String params = "{\"envNum\":\"%s\",\"pathModel\":1,\"dcIds\":\"5001,5002,5003\",\"patchPaths\":[\"" + app.getName() + "/\"]}";
        Map<String, Object> r = call("SepUpgradeService", String.format(params, "cluster1"));
        assertEquals(r.toString(), 100, r.get("errorcode"));
        assertTrue(r.toString(), r.get("data").toString().contains("\"patches\":\"" + app.getName() + "/p1/\""));
        // The run is recorded in the store as an upgrade state of type sep.
        assertTrue(reloadedStore().contains("\"type\":\"sep\""));
        // 5002 is disabled and 5003 (disabled, upgrading) is left out instead of refusing the run
        assertTrue(r.toString(), r.get("data").toString().contains("\"dcids\":\"5001\""));
        // The refusal for an unknown cluster mentions its number.
        assertTrue(call("SepUpgradeService", String.format(params, "nocluster")).get("description").toString().contains("nocluster"));
        // the warehouse cannot be logged into: three attempts, then an error
        System.setProperty("mc.ssh.key", app.getPath() + "/missing_key");
        // When the key path does not exist, the description starts with the path-parsing error
        // text.
        assertTrue(call("SepUpgradeService", String.format(params, "cluster1")).get("description").toString().startsWith("路径解析异常"));
    }

    @Test
    public void selfUpgradeGivesNewUpdateId() throws Exception {
        // Each call yields a link with a new updateId, so two calls in a row differ.
        String first = call("SelfUpgradeRebuildDataService", "{}").get("data").toString();
        String second = call("SelfUpgradeRebuildDataService", "{}").get("data").toString();
        assertTrue(first, first.contains("?selfUpdateLogs=true&updateId="));
        assertNotEquals(first, second);
    }

    @Test
    public void blueGreenDeployOnGreenThenSwitchSwapsClusters() throws Exception {
        // dmList is comma-separated with spaces, and the cosmic_a.zip entry must come back joined
        // to pathUrl.
        String deploy = "{\"number\":\"bgblue\",\"type\":\"%s\",\"version\":\"1.0\",\"data\":"
                + "{\"pathUrl\":\"http://127.0.0.1/dm/\",\"dmList\":\"cosmic_a.zip, b.txt\"}}";
        Map<String, Object> r = call(BG_DEPLOY, String.format(deploy, "META"));
        // Deploy for bgblue targets environment 90002.
        assertTrue(r.toString(), r.get("data").toString().contains("\"envid\":90002"));
        assertTrue(r.toString(), r.get("data").toString().contains("\"patches\":\"http://127.0.0.1/dm/cosmic_a.zip\""));
        // Type PRE_INS_DATA is refused with errorcode 601.
        assertEquals(601, call(BG_DEPLOY, String.format(deploy, "PRE_INS_DATA")).get("errorcode"));
        assertEquals(100, call(BG_SWITCH, "{\"envNum\":\"bgblue\"}").get("errorcode"));
        // After the switch, environment 90002 holds the service and ZooKeeper addresses checked
        // here.
        assertEquals("http://127.0.0.1:8091/", BusinessDataServiceHelper.loadSingle(90002L, "mc_environment_entity").getString("serviceurl"));
        assertEquals("127.0.0.1:2181", BusinessDataServiceHelper.loadSingle(90002L, "mc_environment_entity").getString("zkurl"));
    }

    @Test
    public void runningBlueGreenUpgradeRefusesDeployAndSwitch() throws Exception {
        // A saved running blue-green state for 90002 blocks both deploy and switch. The flush
        // makes it visible before the calls.
        DynamicObject state = BusinessDataServiceHelper.newDynamicObject("mc_upgrade_state_entity");
        state.set("envid", 90002L);
        state.set("state", "running");
        state.set("bluegreen", true);
        SaveServiceHelper.save(new DynamicObject[]{state});
        Store.flush();
        String deploy = "{\"number\":\"bgblue\",\"type\":\"META\",\"version\":\"1.0\",\"data\":{\"pathUrl\":\"http://h/\",\"dmList\":\"a.zip\"}}";
        assertTrue(call(BG_DEPLOY, deploy).get("description").toString().contains("正在进行蓝绿升级"));
        assertTrue(call(BG_SWITCH, "{\"envNum\":\"bgblue\"}").get("description").toString().contains("正在执行蓝绿升级"));
    }

    @Test
    public void grayStrategyThenCompletionAndRollbackTasks() throws Exception {
        // The second, empty strategy item is accepted along with the first.
        Map<String, Object> r = call(GRAY + "UpgradeGrayStrategy", "{\"datacenterId\":5001,\"data\":"
                + "[{\"prodNum\":\"cosmic\",\"appIds\":\"a1\",\"appGroup\":\"grayA\",\"users\":[\"u1\"]},{}]}");
        assertEquals(r.toString(), 100, r.get("errorcode"));
        // The stored users value must read exactly u1,1.
        assertTrue(reloadedStore().contains("\"users\":\"u1,1\""));
        String op = "{\"number\":\"cluster1\",\"prod\":\"%s\",\"dcIds\":\"5001\"}";
        // Completion and rollback each return a taskId, and its status already reports success
        // when queried straight after.
        for (String service : new String[]{"GrayCompletionService", "GrayRollbackService"}) {
            Map<?, ?> data = (Map<?, ?>) call(GRAY + service, String.format(op, "cosmic")).get("data");
            Map<?, ?> status = (Map<?, ?>) call(GRAY + "GetGrayOperationStatusService", "{\"taskId\":\"" + data.get("taskId") + "\"}").get("data");
            assertEquals(data.toString(), "success", status.get("state"));
        }
        // Rollback for product other, which got no strategy here, gives 609. Status for an unknown
        // task id gives 601.
        assertEquals(609, call(GRAY + "GrayRollbackService", String.format(op, "other")).get("errorcode"));
        assertEquals(601, call(GRAY + "GetGrayOperationStatusService", "{\"taskId\":\"42\"}").get("errorcode"));
    }
}
