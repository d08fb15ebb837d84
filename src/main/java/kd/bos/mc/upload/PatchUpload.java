/*
 * Creates directories and uploads files on a cluster's app store machine over one SSH session. The
 * session opens on the first mkdir or upload and is reused by later calls. It stays open until
 * close, which the caller must invoke; after close, the next call opens a new session.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import com.jcraft.jsch.Session;

import kd.bos.mc.utils.SCPUtils;

/**
 * 经应用仓库机器上传文件，首次使用时连接
 */
public class PatchUpload {

    private final UploadInfo info;
    private Session session;

    private PatchUpload(UploadInfo info) {
        this.info = info;
    }

    public static PatchUpload create(UploadInfo info) {
        return new PatchUpload(info);
    }

    public void mkdir(String dir) throws Exception {
        // The directory is quoted for the shell, and -p keeps an existing directory from being an
        // error; a result that is not ok raises its stderr text.
        SCPUtils.ShellResult result = SCPUtils.execShell(session(), "mkdir -p " + SCPUtils.quote(dir));
        if (!SCPUtils.isResultOk(result)) {
            throw new IOException(result.getStd_err());
        }
    }

    /** 上传文件或目录下的内容到目录 */
    public void upload2Server(File file, String dir) throws Exception {
        SCPUtils.upload(session(), file, dir);
    }

    public void close() {
        if (Objects.nonNull(session)) {
            session.disconnect();
            session = null;
        }
    }

    private Session session() throws Exception {
        if (Objects.isNull(session)) {
            session = SCPUtils.openSession(info.getMachine());
        }
        return session;
    }
}
