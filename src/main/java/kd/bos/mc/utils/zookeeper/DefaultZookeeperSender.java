/*
 * Reads and writes ZooKeeper nodes for one cluster environment. The constructor loads the
 * environment record and derives the address, a normalised root path and optional digest
 * credentials. Each public read or write opens its own client through connect, which waits for the
 * session and adds the credentials, and closes it when done. setData creates missing ancestors
 * through createParents before creating the node itself.
 */
package kd.bos.mc.utils.zookeeper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.cache.DeployCacheManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;

/**
 * 集群ZK配置读写：地址取集群记录的zkurl，节点在zkrootpath（非/时）之下，zkusername、zkpassword 非空时以digest认证
 */
public class DefaultZookeeperSender {

    private static final Logger LOGGER = LoggerBuilder.getLogger(DefaultZookeeperSender.class);
    private static final int TIMEOUT_MS = 10000;

    private final long envId;
    private final String envNum;
    private final String address;
    private final String rootPath;
    private final String auth;

    public DefaultZookeeperSender(long envId) {
        this.envId = envId;
        DynamicObject env = BusinessDataServiceHelper.loadSingle(envId, "mc_environment_entity");
        if (env == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("集群不存在：", "DefaultZookeeperSender_0", "bos-mc-webapi") + envId);
        }
        this.envNum = env.getString("number");
        this.address = env.getString("zkurl");
        String root = env.getString("zkrootpath");
        // Leaves one leading slash and no trailing one: zk/root/ becomes /zk/root, and / becomes
        // empty, so paths start at the ZooKeeper root.
        this.rootPath = StringUtils.isEmpty(root) ? "" : ("/" + root).replaceAll("/+", "/").replaceAll("/$", "");
        String user = env.getString("zkusername");
        // Credentials take the form user:password with the decrypted password; null means no auth
        // is added.
        this.auth = StringUtils.isEmpty(user) ? null : user + ":" + Encrypters.decode(env.getString("zkpassword"));
        // Checked after the other fields are read, so a missing address fails construction with
        // the environment number in the message.
        if (StringUtils.isEmpty(address)) {
            throw new IllegalArgumentException(ResManager.loadKDString("集群未配置ZK地址：", "DefaultZookeeperSender_1", "bos-mc-webapi") + envNum);
        }
        // The address is stored under the key zk. followed by the environment id.
        DeployCacheManager.put("zk." + envId, address);
    }

    public long getEnvId() {
        return envId;
    }

    public String getEnvNum() {
        return envNum;
    }

    /** 集群公共配置根路径，以/结尾 */
    public String getCommonPropPath() {
        // With a root of /zk and number dev, this gives /zk/mc/dev/.
        return rootPath + "/mc/" + envNum + "/";
    }

    public boolean checkExists(String path) throws Exception {
        try (ZooKeeper zk = connect()) {
            return zk.exists(path, false) != null;
        }
    }

    public String getData(String path) throws Exception {
        try (ZooKeeper zk = connect()) {
            byte[] data = zk.getData(path, false, null);
            // A node holding null data reads as an empty string; a missing node makes getData
            // throw.
            return data == null ? "" : new String(data, StandardCharsets.UTF_8);
        }
    }

    /** 写入节点数据，节点及父节点不存在时创建 */
    public void setData(String path, String data) throws Exception {
        byte[] bytes = data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
        try (ZooKeeper zk = connect()) {
            // If another writer creates the node between the check and create, the
            // NodeExistsException falls through to setData, whose version -1 overwrites whatever
            // version is current.
            if (zk.exists(path, false) == null) {
                createParents(zk, path);
                try {
                    zk.create(path, bytes, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                    LOGGER.info("zk node created: {}", path);
                    return;
                } catch (KeeperException.NodeExistsException e) {
                    // 并发创建，转为更新
                }
            }
            zk.setData(path, bytes, -1);
            LOGGER.info("zk node updated: {}", path);
        }
    }

    private void createParents(ZooKeeper zk, String path) throws Exception {
        // Creates each proper ancestor but not the node itself: for /a/b/c it visits /a and then
        // /a/b. The search starts at index 1 to skip the leading slash.
        int idx = path.indexOf('/', 1);
        while (idx > 0) {
            String parent = path.substring(0, idx);
            if (zk.exists(parent, false) == null) {
                try {
                    zk.create(parent, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                } catch (KeeperException.NodeExistsException ignored) {
                    // 已由他人创建
                }
            }
            idx = path.indexOf('/', idx + 1);
        }
    }

    private ZooKeeper connect() throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        // The watcher counts down on SyncConnected, because the constructor returns before the
        // session is established.
        ZooKeeper zk = new ZooKeeper(address, TIMEOUT_MS, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        // On timeout the unconnected client is closed before throwing.
        if (!connected.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            zk.close();
            throw new IllegalStateException(ResManager.loadKDString("连接ZK超时：", "DefaultZookeeperSender_2", "bos-mc-webapi") + address);
        }
        // Auth is added once connected and before any caller operation runs.
        if (auth != null) {
            zk.addAuthInfo("digest", auth.getBytes(StandardCharsets.UTF_8));
        }
        return zk;
    }
}
