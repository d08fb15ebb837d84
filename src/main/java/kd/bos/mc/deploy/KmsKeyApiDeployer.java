/*
 * Writes one work key to the cluster store, under a node named from the key's id, through
 * McDeploySender.
 */
package kd.bos.mc.deploy;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;

import org.slf4j.Logger;

/**
 * 工作密钥发布到集群ZK：节点mc.kms.datakey.<密钥id>，值为加密的密钥
 */
public class KmsKeyApiDeployer {

    private static final Logger LOGGER = LoggerBuilder.getLogger(KmsKeyApiDeployer.class);

    private final McDeploySender sender;
    private String dataKeyId;
    private String dataKey;

    public KmsKeyApiDeployer(McDeploySender sender) {
        this.sender = sender;
    }

    public void setDataKeyId(String dataKeyId) {
        this.dataKeyId = dataKeyId;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public void doDeploy() throws Exception {
        // Both setters must be called first; an unset id makes the node name end in "null".
        LOGGER.info("data key deployed to {}", sender.send("mc.kms.datakey." + dataKeyId, dataKey));
    }
}
