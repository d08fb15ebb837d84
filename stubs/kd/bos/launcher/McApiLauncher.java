// Stand-in for the host platform: the host's web-API part. Runs one plug-in service the way the
// host does for a request to /kapi/app/mc/<Service>:
//   McApiLauncher <Service or full class name> '<JSON params>'
// The request context comes from the system properties mc.userId and mc.loginIP; the records
// come from the store file mc.store (default target/mc-store.json, first copied from
// stubs/mc-store.json). The result is printed as JSON and the store is saved.
package kd.bos.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiService;
import kd.bos.orm.Store;

public class McApiLauncher {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: McApiLauncher <Service> ['<JSON params>']");
            System.exit(2);
        }
        prepareStore();
        Map<String, Object> params = args.length > 1 ? JSON.parseObject(args[1]) : new JSONObject();
        System.out.println(toJson(call(args[0], params)));
    }

    /** The host hands request bodies over as plain maps and lists, not JSON objects. */
    @SuppressWarnings("unchecked")
    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((key, item) -> map.put(key, plain(item)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value;
    }

    /** Uses the store file mc.store, first copied from the sample store when missing. */
    public static void prepareStore() throws Exception {
        Path store = Paths.get(System.getProperty("mc.store", "target/mc-store.json"));
        System.setProperty("mc.store", store.toString());
        if (!Files.exists(store)) {
            if (store.toAbsolutePath().getParent() != null) {
                Files.createDirectories(store.toAbsolutePath().getParent());
            }
            Files.copy(Paths.get(System.getProperty("mc.sample.store", "stubs/mc-store.json")), store);
        }
    }

    /** Creates the plug-in and runs beforeCustomService, then doCustomService. */
    @SuppressWarnings("unchecked")
    public static ApiResult call(String service, Map<String, Object> json) throws Exception {
        Map<String, Object> params = (Map<String, Object>) plain(json);
        String className = service.contains(".") ? service : "kd.bos.mc.api.service." + service;
        IBillWebApiPlugin plugin = (IBillWebApiPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        ApiResult result;
        if (plugin.beforeCustomService(params)) {
            result = plugin.doCustomService(params);
        } else {
            result = McApiService.error(((McApiService) plugin).getErrorMessage());
        }
        Store.flush();
        return result;
    }

    public static String toJson(ApiResult result) {
        JSONObject json = new JSONObject(true);
        if (result != null) {
            for (String name : new String[]{"errorcode", "description"}) {
                try {
                    java.lang.reflect.Method getter = result.getClass().getMethod("get"
                            + Character.toUpperCase(name.charAt(0)) + name.substring(1));
                    getter.setAccessible(true);
                    json.put(name, getter.invoke(result));
                } catch (ReflectiveOperationException e) {
                    // not a McApiResult
                }
            }
            json.put("errorCode", result.getErrorCode());
            json.put("data", result.getData());
        }
        return JSON.toJSONString(json);
    }
}
