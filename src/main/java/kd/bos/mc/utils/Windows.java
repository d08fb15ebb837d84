/*
 * Copies a local directory tree into another and can then remove the source; both paths first go
 * through FileUtils.localFile.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * MC所在机器的本地文件操作（路径可带 file:// 前缀和 Windows 分隔符）
 */
public class Windows {

    /**
     * 复制源目录下的内容到目标目录，已有文件被覆盖
     *
     * @param deleteSource 复制后是否删除源目录
     */
    public static void copy(String source, String dest, boolean deleteSource) throws IOException {
        Path from = FileUtils.localFile(source).toPath();
        Path to = FileUtils.localFile(dest).toPath();
        Files.createDirectories(to);
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // The walk starts with the source root, whose relative path is empty and so maps
                // to dest itself. Walk visits parents before children, so each directory exists
                // before its files are copied.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        if (deleteSource) {
            try (Stream<Path> paths = Files.walk(from)) {
                // Reverse path order puts children before parents, so each directory is empty when
                // it is deleted. The boolean from File::delete is discarded, so a failed delete
                // leaves the path in place without an error.
                paths.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
