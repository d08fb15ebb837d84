/*
 * Sends broadcast messages, sends through V2 and deletes them while an MserviceServer on a free
 * port answers for the cluster's micro-services. Before each test, the server is started and
 * cluster 3001's serviceurl is pointed at it and flushed, so the services reach it. After each
 * test, the server is stopped. server.messages() shows what has been delivered, keyed by message
 * code.
 */
package kd.bos.mc.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.MserviceServer;
import kd.bos.mc.api.StoreTestBase;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.orm.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Broadcast, V2 broadcast and delete against the stand-in micro-service server. */
public class MessageBroadcastServiceTest extends StoreTestBase {

    private MserviceServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back with port().
        server = MserviceServer.start(0);
        DynamicObject env = BusinessDataServiceHelper.loadSingle(3001L, EnvironmentService.ENTITY);
        env.set("serviceurl", "http://127.0.0.1:" + server.port());
        SaveServiceHelper.save(new DynamicObject[]{env});
        // Flushes the changed address to the store before any service call reads it.
        Store.flush();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void broadcastThenDelete() throws Exception {
        // accountIds is a comma list that reaches the server as a JSON array of strings, and
        // message arrives as content.
        assertEquals("消息广播成功", call("MessageBroadcastService",
                "{\"clusterNum\":\"cluster1\",\"accountIds\":\"5001,5004\",\"title\":\"T\",\"message\":\"Up at 9\",\"duringTime\":30}").get("description"));
        Map<String, JSONObject> shown = server.messages();
        assertEquals(1, shown.size());
        // The code of the single delivered message is needed to delete it.
        String code = shown.keySet().iterator().next();
        assertEquals("[\"5001\",\"5004\"]", shown.get(code).getJSONArray("accountIds").toJSONString());
        assertEquals("Up at 9", shown.get(code).getString("content"));

        String delete = "{\"clusterId\":3001,\"msgCode\":\"" + code + "\",\"accountIds\":\"5001,5004\"}";
        assertEquals("消息删除成功", call("DeleteBroadcastMessageService", delete).get("description"));
        assertTrue(server.messages().isEmpty());
        // Deleting again fails, and the server's own error text is passed through after the
        // message code.
        assertEquals("消息[" + code + "]删除失败：message " + code + " does not exist",
                call("DeleteBroadcastMessageService", delete).get("description"));
        // A successful delete leaves a log line in the store.
        assertTrue(reloadedStore().contains("消息[" + code + "]删除成功。"));
    }

    @Test
    public void v2SendsBodyAndReturnsData() throws Exception {
        // V2 takes content instead of message and passes phone numbers through, returning them as
        // phones in data.
        Map<String, Object> r = call("MessageBroadcastServiceV2", "{\"clusterNum\":\"cluster1\",\"accountIds\":\"5001,5004\","
                + "\"title\":\"T\",\"content\":\"C\",\"toAll\":\"0\",\"userTypeIds\":[\"1\"],\"showType\":\"1\",\"validTime\":\"60\",\"phoneNumbs\":[\"13800000000\"]}");
        assertEquals("调用接口成功", r.get("description"));
        JSONObject data = (JSONObject) r.get("data");
        assertEquals("[\"13800000000\"]", data.getJSONArray("phones").toJSONString());
        assertEquals(1, server.messages().size());
    }

    @Test
    public void refusals() throws Exception {
        // 5003 is not enabled, so the whole broadcast is refused even though 5001 is listed too.
        assertEquals("数据中心[5003]未启用", call("MessageBroadcastService",
                "{\"clusterId\":3001,\"accountIds\":\"5001,5003\",\"title\":\"T\",\"message\":\"M\",\"duringTime\":5}").get("description"));
        // With the server stopped, the broadcast fails with the error text appended, and the
        // failure is logged to the store.
        server.stop();
        assertTrue(((String) call("MessageBroadcastService",
                "{\"clusterId\":3001,\"accountIds\":\"5001\",\"title\":\"T\",\"message\":\"M\",\"duringTime\":5}").get("description")).startsWith("消息广播失败："));
        // Cluster 9999 has no service address to delete through.
        assertEquals("请检查集群的服务地址配置。", call("DeleteBroadcastMessageService",
                "{\"clusterId\":9999,\"msgCode\":\"x\",\"accountIds\":\"5001\"}").get("description"));
        assertTrue(reloadedStore().contains("消息广播失败："));
    }
}
