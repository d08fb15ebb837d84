/*
 * Builds an UploadInfo from a cluster record's app store machine and url fields.
 */
package kd.bos.mc.upload;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.Machine;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按集群取上传信息
 */
public class UploadFactory {

    public static UploadInfo get(long clusterId) {
        DynamicObject env = BusinessDataServiceHelper.loadSingle(clusterId, "mc_environment_entity");
        // An unknown cluster id raises IllegalArgumentException rather than producing upload info.
        if (Objects.isNull(env)) {
            throw new IllegalArgumentException(String.format("cluster %s does not exist", clusterId));
        }
        return new UploadInfo(Machine.of(env.get("appstoremachine")), env.getString("url"));
    }
}
