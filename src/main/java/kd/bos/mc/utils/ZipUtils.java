/*
 * Extracts a zip into a directory after emptying it, rejects entries whose canonical path leaves
 * that directory, and can delete the archive afterwards.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * 压缩包工具
 */
public class ZipUtils {

    /**
     * 解压到目录（先清空该目录，不留上次解压的文件），条目不得跳出该目录
     *
     * @param deleteZip 解压后是否删除压缩包
     */
    public static void unzip(File zip, String destDir, boolean deleteZip) throws IOException {
        File dest = new File(destDir).getCanonicalFile();
        // The existing directory is removed, deepest paths first, before the zip is opened, so an
        // unreadable archive still leaves it empty. The paths are collected into a list first so
        // that deletion does not run inside the live walk.
        if (dest.exists()) {
            try (Stream<Path> paths = Files.walk(dest.toPath())) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(path);
                }
            }
        }
        Files.createDirectories(dest.toPath());
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dest, entry.getName()).getCanonicalFile();
                // Canonical paths resolve .. and links. An entry such as ../x ends up outside dest
                // and aborts the extraction, keeping the entries already written.
                if (!target.toPath().startsWith(dest.toPath())) {
                    throw new IOException("illegal zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target.toPath());
                } else {
                    // Parent directories are created here because an archive need not list a
                    // directory entry before its files.
                    Files.createDirectories(target.getParentFile().toPath());
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        if (deleteZip) {
            Files.delete(zip.toPath());
        }
    }
}
