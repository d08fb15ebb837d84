package kd.bos.mc.api;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.api.ApiResult;
import kd.bos.launcher.McApiLauncher;
import kd.bos.orm.Store;

import org.junit.Before;

/**
 * Runs each test on a fresh copy of the sample store, as the API user from 127.0.0.1.
 */
public abstract class StoreTestBase {

    protected File store;

    @Before
    public void freshStore() throws Exception {
        store = File.createTempFile("mc-store", ".json");
        store.deleteOnExit();
        Files.copy(Paths.get("stubs/mc-store.json"), store.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("mc.store", store.getPath());
        System.setProperty("mc.userId", "2");
        System.setProperty("mc.loginIP", "127.0.0.1");
        System.clearProperty("mc.api.address");
        Store.reset();
    }

    /** Calls a service as the host does and returns the printed JSON result. */
    protected Map<String, Object> call(String service, String params) throws Exception {
        ApiResult result = McApiLauncher.call(service, JSON.parseObject(params));
        return JSON.parseObject(McApiLauncher.toJson(result));
    }

    /** The store as a second run sees it. */
    protected String reloadedStore() throws Exception {
        Store.reset();
        return new String(Files.readAllBytes(store.toPath()), "UTF-8");
    }
}
