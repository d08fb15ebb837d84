/*
 * Minimal HttpURLConnection client bound to one URL. open applies the method, the headers and the
 * 30-second timeouts. post and the static get read the body through read, which calls check first,
 * so a status outside 2xx raises IOException with the status, URL and error text. download also
 * checks the status and then streams the body to a file. The connection is disconnected after the
 * body is read or the check fails.
 */
package kd.bos.mc.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * HTTP(S) 客户端
 */
public class HttpsHelper {

    /**
     * In milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 30000;

    private final String url;

    public HttpsHelper(String url) {
        this.url = url;
    }

    /** 以JSON发送请求体，返回响应文本 */
    public String post(String body, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = open("POST", headers);
        // Must be set before getOutputStream; otherwise the connection refuses to give an output
        // stream.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        // The request body stream is closed before the response is read, so the full body is sent.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(read(conn), StandardCharsets.UTF_8);
    }

    public File download(String path) throws IOException {
        return download(path, java.util.Collections.emptyMap());
    }

    /** 下载到本地文件，返回该文件 */
    public File download(String path, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = open("GET", headers);
        check(conn);
        // Parent directories are created first, and an existing file at path is replaced.
        File file = new File(path);
        if (file.getAbsoluteFile().getParentFile() != null) {
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        }
        try (InputStream in = conn.getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            conn.disconnect();
        }
        return file;
    }

    private HttpURLConnection open(String method, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        return conn;
    }

    private static void check(HttpURLConnection conn) throws IOException {
        // getResponseCode sends the request if it has not been sent yet.
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            InputStream err = conn.getErrorStream();
            // getErrorStream can be null when the server sent no body, which leaves the detail
            // text empty.
            String text = err == null ? "" : new String(readAll(err), StandardCharsets.UTF_8);
            conn.disconnect();
            // The message reads HTTP and the status code, then the URL, then a colon and the error
            // text when there is any.
            throw new IOException("HTTP " + code + " " + conn.getURL() + (text.isEmpty() ? "" : ": " + text));
        }
    }

    private static byte[] read(HttpURLConnection conn) throws IOException {
        check(conn);
        try (InputStream in = conn.getInputStream()) {
            return readAll(in);
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** GET 响应文本，404 时为null */
    public static String get(String url) throws IOException {
        HttpURLConnection conn = new HttpsHelper(url).open("GET", java.util.Collections.emptyMap());
        // 404 is tested before read, since check would raise for it; any other status outside 2xx
        // still raises.
        return conn.getResponseCode() == 404 ? null : new String(read(conn), StandardCharsets.UTF_8);
    }
}
