/*
 * Names a file by its path and whether it lies on another machine. Only a local file can be turned
 * into a File, through FileUtils.localFile.
 */
package kd.bos.mc.mode;

import java.io.File;

import kd.bos.mc.utils.FileUtils;

/**
 * MC所在机器或远程机器上的文件
 */
public class MCFile {

    private final String path;
    private final boolean remote;

    public MCFile(String path, boolean remote) {
        this.path = path;
        this.remote = remote;
    }

    /** 本地文件 */
    public File getFile() {
        if (remote) {
            throw new IllegalStateException("remote file " + path);
        }
        return FileUtils.localFile(path);
    }
}
