package kd.bos.mc.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.MserviceServer;
import kd.bos.mc.api.StoreTestBase;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.Before;
import org.junit.Test;

/** Needs this machine's sshd on 127.0.0.1 with root login by ~/.ssh/mc_ci_key (see .ci/run). */
public class WebClientFilesServiceTest extends StoreTestBase {

    /**
     * The one %s is the destpath. With "web/app" and the zip entry js/app.js, the file is expected
     * at <static path>/isv/kd/web/app/js/app.js, as isv "kd" is placed ahead of the destpath.
     * fileserverpath /att/web.zip is looked up under the folder set as mc.fileservice.root.
     */
    private static final String FILES = "{\"tenantid\":\"tenant1\",\"dcid\":\"5001\",\"isv\":\"kd\",\"files\":"
            + "[{\"name\":\"web.zip\",\"fileserverpath\":\"/att/web.zip\",\"servertype\":\"FS\",\"destpath\":\"%s\"}]}";

    /**
     * A fresh temporary folder per test, so files left by one test cannot satisfy another test's
     * assertions.
     */
    private File dest;

    @Before
    public void attachZip() throws Exception {
        // The stub FileServiceFactory reads this property each time a service is built, so this
        // folder is the one the service reads /att/web.zip from.
        System.setProperty("mc.fileservice.root", zipFolder("js/app.js").getPath());
        System.setProperty("mc.ssh.key", System.getProperty("user.home") + "/.ssh/mc_ci_key");
        dest = Files.createTempDirectory("mc-static").toFile();
    }

    /** A folder holding att/web.zip with one entry. */
    private static File zipFolder(String entry) throws Exception {
        File root = Files.createTempDirectory("mc-fs").toFile();
        new File(root, "att").mkdirs();
        // Closing the stream writes the zip's central directory; until then the archive could not
        // be read back by the service.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "att/web.zip")))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write("app()".getBytes("UTF-8"));
        }
        // Each call makes a new folder, so a second archive with other entries (css/a.css below)
        // does not overwrite the first one.
        return root;
    }

    /**
     * Loads environment 3001, replaces its static_rs_path, saves it and flushes the store before
     * the next service call.
     */
    private void staticPath(String path) {
        DynamicObject env = BusinessDataServiceHelper.loadSingle(3001L, "mc_environment_entity");
        env.set("static_rs_path", path);
        SaveServiceHelper.save(new DynamicObject[]{env});
        Store.flush();
    }

    @Test
    public void uploadsOverSshAndLocally() throws Exception {
        staticPath(dest.getPath());
        assertEquals("更新成功", call("WebClientFilesService", String.format(FILES, "web/app")).get("description"));
        assertEquals("app()", new String(Files.readAllBytes(new File(dest, "isv/kd/web/app/js/app.js").toPath()), "UTF-8"));
        // Checks that the call also recorded the file-service path of the published zip in the
        // store.
        assertTrue(reloadedStore().contains("\"/att/web.zip\""));

        staticPath("file://" + dest.getPath() + "/local");
        assertEquals("更新成功", call("WebClientFilesService", String.format(FILES, "app")).get("description"));
        assertTrue(new File(dest, "local/isv/kd/app/js/app.js").isFile());
    }

    @Test
    public void relativeZipOfSameNamePublishesOnlyItsOwnFiles() throws Exception {
        // The first publish to "app" uses the js/app.js archive. It shows that a zip with the same
        // name already went out before the relative one.
        staticPath("file://" + dest.getPath());
        assertEquals("更新成功", call("WebClientFilesService", String.format(FILES, "app")).get("description"));
        System.setProperty("mc.mservice.root", zipFolder("css/a.css").getPath());
        // Port 0 lets the server take a free port; port() reads it back for serviceurl.
        MserviceServer server = MserviceServer.start(0);
        try {
            DynamicObject env = BusinessDataServiceHelper.loadSingle(3001L, "mc_environment_entity");
            env.set("serviceurl", "http://127.0.0.1:" + server.port());
            SaveServiceHelper.save(new DynamicObject[]{env});
            // replace changes every "{" in the template, and the template has two. So
            // relativePath:true goes both into the request object and into its single file entry.
            assertEquals("更新成功", call("WebClientFilesService",
                    String.format(FILES, "app2").replace("{", "{\"relativePath\":true,")).get("description"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running for later
            // tests.
            server.stop();
        }
        assertTrue(new File(dest, "isv/kd/app2/css/a.css").isFile());
        // No js folder under app2 shows that only the second archive's css/a.css was published,
        // not the app.js of the earlier web.zip.
        assertFalse(new File(dest, "isv/kd/app2/js").exists());
    }

    @Test
    public void refusesIllegalPathAndEmptyDest() throws Exception {
        staticPath(dest.getPath());
        // A destpath climbing out with ".." and an empty destpath are each refused, and each is
        // expected to give its own exact description.
        assertEquals("更新失败：入参中存在非法", call("WebClientFilesService", String.format(FILES, "../../etc")).get("description"));
        assertEquals("检测到files中destpath为空", call("WebClientFilesService", String.format(FILES, "")).get("description"));
    }
}
