/*
 * Publishes one cluster to its ZooKeeper store. For each tenant of the cluster it writes that
 * tenant's data centers, then it writes a cluster info node listing those tenants. doDeploy must
 * run before doReport, which returns the map that doDeploy fills at its end.
 */
package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.WelkinLoginUtil;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.slf4j.Logger;

/**
 * 集群发布：集群信息及其租户的数据中心写入集群ZK
 */
public class EnvironmentDeployer {

    private static final Logger LOGGER = LoggerBuilder.getLogger(EnvironmentDeployer.class);

    private final DynamicObject env;
    private final Map<String, Object> report = new LinkedHashMap<>();
    private final JSONArray nodes = new JSONArray();

    public EnvironmentDeployer(DynamicObject env) {
        this.env = env;
    }

    public void doDeploy() throws Exception {
        long start = System.currentTimeMillis();
        DefaultZookeeperSender sender = new DefaultZookeeperSender(env.getLong("id"));
        String root = sender.getCommonPropPath();
        JSONObject info = new JSONObject();
        info.put("id", env.getLong("id"));
        info.put("number", env.getString("number"));
        info.put("name", env.getString("name"));
        info.put("type", env.getString("envtype"));
        JSONArray tenants = new JSONArray();
        for (DynamicObject tenant : BusinessDataServiceHelper.load("mc_tenants", "id,billno,name",
                new QFilter[]{new QFilter("cluster", "=", env.getLong("id"))})) {
            tenants.add(tenant.getString("billno"));
            // root is concatenated directly, so it must already end with the separator; e.g.
            // tenant t1 gives <root>mc.tenant.t1.data.
            String key = String.format("%smc.tenant.%s.data", root, tenant.getString("billno"));
            sender.setData(key, WelkinLoginUtil.getAllDataCenter(tenant.getString("billno"), sender.getEnvNum()).toJSONString());
            nodes.add(key);
        }
        // The cluster node is written after every tenant node, so a failed tenant write stops the
        // run before the cluster node is written.
        info.put("tenants", tenants);
        String envKey = root + "mc.environment.data";
        sender.setData(envKey, info.toJSONString());
        nodes.add(envKey);
        LOGGER.info("cluster {} deployed, nodes {}", env.getString("number"), nodes);
        // The report is filled only after all writes succeed. If a write throws, doReport returns
        // whatever an earlier call left, or an empty map.
        report.put("cluster", env.getString("number"));
        report.put("nodes", nodes);
        report.put("tenants", tenants.size());
        report.put("costMillis", System.currentTimeMillis() - start);
    }

    /** 本次发布报告：集群编码、写入节点、租户数、耗时 */
    public Map<String, Object> doReport() {
        return report;
    }
}
