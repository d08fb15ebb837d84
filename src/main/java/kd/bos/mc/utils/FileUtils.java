/*
 * Helpers for file names and local paths.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 文件工具
 */
public class FileUtils {

    /** 将输入流写入文件（会关闭输入流） */
    public static void saveFileByInputStream(InputStream inputStream, File file) throws IOException {
        try (InputStream in = inputStream) {
            // Parent directories are created first so that copying into a new folder works; using
            // the absolute path gives a parent even for a bare file name.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            // An existing file is overwritten.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** 扩展名（不含"."），无扩展名时为空串 */
    public static String getExtensionName(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // Uses the last dot, e.g. a.tar.gz gives gz, and a name ending in a dot gives "".
        return dot < 0 || dot == fileName.length() - 1 ? "" : fileName.substring(dot + 1);
    }

    /** 去掉扩展名的文件名 */
    public static String getFileNameNoEx(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // Cuts at the last dot, e.g. a.tar.gz gives a.tar; a name starting with a dot, such as
        // .bashrc, gives "".
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /** 创建目录（含上级），路径可带 file:// 前缀 */
    public static void createDir(String dir) throws IOException {
        Files.createDirectories(localFile(dir).toPath());
    }

    /** 本地路径：去掉 file:// 前缀，分隔符换成本机的 */
    public static File localFile(String path) {
        String p = path.startsWith("file://") ? path.substring("file://".length()) : path;
        // Both slash kinds become the local separator, so a\b and a/b give the same file.
        return new File(p.replace('\\', File.separatorChar).replace('/', File.separatorChar));
    }
}
