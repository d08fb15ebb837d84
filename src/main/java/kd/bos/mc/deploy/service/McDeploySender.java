/*
 * Binds a ZooKeeper sender to one cluster id and writes keys below that cluster's common property
 * path.
 */
package kd.bos.mc.deploy.service;

import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

/**
 * 发布通道：把配置写入集群ZK
 */
public class McDeploySender {

    private final DefaultZookeeperSender sender;

    public McDeploySender(long envId) {
        this.sender = new DefaultZookeeperSender(envId);
    }

    public long getEnvId() {
        return sender.getEnvId();
    }

    /** 写入集群公共配置路径下的key */
    public String send(String key, String value) throws Exception {
        // Returns the full path that was written, which callers log. Write failures propagate.
        String path = sender.getCommonPropPath() + key;
        sender.setData(path, value);
        return path;
    }
}
