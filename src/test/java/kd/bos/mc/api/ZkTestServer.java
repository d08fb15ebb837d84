/*
 * Gives tests a ZooKeeper server on the local client port. ensureRunning either finds something
 * already accepting connections there, or writes a minimal zoo.cfg into a new temp directory and
 * runs the embedded server on a daemon thread until it answers. The started flag is guarded by the
 * class lock, so later calls in the same JVM return at once.
 */
package kd.bos.mc.api;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerConfig;
import org.apache.zookeeper.server.ZooKeeperServerMain;

/**
 * Starts the real ZooKeeper server on 127.0.0.1:2181 (the sample cluster's zkurl) once per JVM,
 * unless one is already listening there.
 */
public final class ZkTestServer {

    /**
     * Set once a server is known to answer or has been launched. It is read and written only
     * inside the synchronized method.
     */
    private static boolean started;

    public static synchronized void ensureRunning() throws Exception {
        if (started || listening()) {
            started = true;
            return;
        }
        System.setProperty("zookeeper.admin.enableServer", "false");
        File dir = Files.createTempDirectory("zk-test").toFile();
        ServerConfig config = new ServerConfig();
        File cfg = new File(dir, "zoo.cfg");
        // Backslashes become slashes so that a Windows temp path is not read as escape sequences
        // when the config file is parsed.
        Files.write(cfg.toPath(), ("dataDir=" + dir.getPath().replace('\\', '/') + "\nclientPort=2181\n"
                + "clientPortAddress=127.0.0.1\nadmin.enableServer=false\n").getBytes("UTF-8"));
        config.parse(cfg.getPath());
        Thread t = new Thread(() -> {
            try {
                new ZooKeeperServerMain().runFromConfig(config);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "zk-test-server");
        t.setDaemon(true);
        t.start();
        // Polls up to 100 times at 100 ms, about ten seconds at most. started is set even if the
        // port never opened, and an exception in the server thread is only printed.
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(100);
        }
        started = true;
    }

    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", 2181)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
