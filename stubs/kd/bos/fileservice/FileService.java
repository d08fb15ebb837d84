// Stand-in for the host platform: a file service whose files lie under one local folder.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class FileService {

    private final File root;

    public FileService(String root) {
        this.root = new File(root);
    }

    /** Opens the file stored at the path; fails when there is none or the path leaves the folder. */
    public InputStream getInputStream(String path) {
        try {
            File base = root.getCanonicalFile();
            File file = new File(base, path).getCanonicalFile();
            if (!file.toPath().startsWith(base.toPath()) || !file.isFile()) {
                throw new IOException("file not found in file service: " + path);
            }
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
