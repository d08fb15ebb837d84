/*
 * Holds where patches for a cluster are uploaded: the machine that PatchUpload connects to and the
 * access address.
 */
package kd.bos.mc.upload;

import kd.bos.mc.mode.Machine;
import kd.bos.util.StringUtils;

/**
 * 集群的补丁上传信息（应用仓库机器和访问地址）
 */
public class UploadInfo {

    private final Machine machine;
    private final String url;

    public UploadInfo(Machine machine, String url) {
        this.machine = machine;
        this.url = url;
    }

    public Machine getMachine() {
        return machine;
    }

    /** 应用仓库由 nginx 对外提供访问时，文件经仓库机器上传 */
    public boolean isNginxServer() {
        // True only when the machine is present and the address is non-empty; if either is
        // missing, the result is false.
        return machine != null && StringUtils.isNotEmpty(url);
    }
}
