// Stand-in for the host platform: the managed cluster's micro-service HTTP API (message broadcast, files),
// which belongs to the host program that commands the cluster's machines. A JDK HTTP server on
// 127.0.0.1 that keeps the broadcast messages it is sent in memory and prints every request:
//   mvn -B -q compile exec:java@mservice -Dmc.mservice.port=8089
// POST msgbroadcast/send, msgbroadcast/v2/send?accountIds=, msgbroadcast/delete; GET msgbroadcast/list.
// GET of any other path answers the file under the folder mc.mservice.root (default target/mservice), or 404.
package kd.bos.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MserviceServer {

    private final HttpServer server;
    private final Map<String, JSONObject> messages = new LinkedHashMap<>();
    private final AtomicLong sequence = new AtomicLong();

    private MserviceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static MserviceServer start(int port) throws IOException {
        return new MserviceServer(port);
    }

    public static void main(String[] args) throws Exception {
        MserviceServer s = start(Integer.getInteger("mc.mservice.port", 8089));
        System.out.println("[mservice] listening on http://127.0.0.1:" + s.port() + "/");
        Thread.currentThread().join();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The messages now shown, by message code. */
    public synchronized Map<String, JSONObject> messages() {
        return new LinkedHashMap<>(messages);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = read(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        System.out.println("[mservice] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
        if ("GET".equals(ex.getRequestMethod()) && !path.endsWith("/msgbroadcast/list")) {
            serveFile(ex, path);
            return;
        }
        JSONObject answer;
        int status = 200;
        try {
            if (path.endsWith("/msgbroadcast/list")) {
                answer = ok(JSON.toJSON(messages()));
            } else if (!"POST".equals(ex.getRequestMethod())) {
                status = 404;
                answer = fail("not found: " + path);
            } else if (path.endsWith("/msgbroadcast/send")) {
                JSONObject msg = JSON.parseObject(body);
                answer = send(msg.getString("msgCode"), msg.getJSONArray("accountIds"), msg);
            } else if (path.endsWith("/msgbroadcast/v2/send")) {
                JSONObject msg = JSON.parseObject(body);
                String ids = query(ex, "accountIds");
                answer = send("v2-" + sequence.incrementAndGet(),
                        ids == null ? null : new JSONArray(new ArrayList<>(Arrays.asList(ids.split(",")))), msg);
            } else if (path.endsWith("/msgbroadcast/delete")) {
                JSONObject req = JSON.parseObject(body);
                answer = delete(req.getString("msgCode"), req.getJSONArray("accountIds"));
            } else {
                status = 404;
                answer = fail("not found: " + path);
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = fail("bad request: " + e.getMessage());
        }
        System.out.println("[mservice]   -> " + answer);
        respond(ex, status, "application/json;charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void serveFile(HttpExchange ex, String path) throws IOException {
        File root = new File(System.getProperty("mc.mservice.root", "target/mservice")).getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            System.out.println("[mservice]   -> 404 " + file);
            respond(ex, 404, "application/json;charset=UTF-8", fail("not found: " + path).toJSONString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        System.out.println("[mservice]   -> " + file + " (tenantAlias " + ex.getRequestHeaders().getFirst("tenantAlias") + ")");
        respond(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void respond(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JSONObject send(String code, JSONArray accountIds, JSONObject msg) {
        if (isEmpty(code) || accountIds == null || accountIds.isEmpty()) {
            return fail("msgCode and accountIds are required");
        }
        if (isEmpty(msg.getString("title")) || isEmpty(msg.getString("content"))) {
            return fail("title and content are required");
        }
        JSONObject shown = new JSONObject(true);
        shown.put("msgCode", code);
        shown.putAll(msg);
        shown.put("accountIds", accountIds);
        messages.put(code, shown);
        return ok(shown);
    }

    private synchronized JSONObject delete(String code, JSONArray accountIds) {
        JSONObject msg = code == null ? null : messages.get(code);
        if (msg == null) {
            return fail("message " + code + " does not exist");
        }
        List<Object> shownTo = msg.getJSONArray("accountIds");
        if (accountIds == null || !shownTo.containsAll(accountIds)) {
            return fail("message " + code + " is not shown to " + accountIds);
        }
        shownTo.removeAll(accountIds);
        if (shownTo.isEmpty()) {
            messages.remove(code);
        }
        return ok(msg);
    }

    private static String query(HttpExchange ex, String name) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject ok(Object data) {
        JSONObject r = new JSONObject(true);
        r.put("success", true);
        r.put("data", data);
        return r;
    }

    private static JSONObject fail(String message) {
        JSONObject r = new JSONObject(true);
        r.put("success", false);
        r.put("message", message);
        return r;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
