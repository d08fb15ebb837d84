/*
 * Sends a message broadcast to a cluster service and returns the response's data map.
 * messageBroadcastV2 builds the URL and hands the raw body to post, which makes the HTTP call
 * through HttpsHelper. post turns an unparseable response or a false success flag into an
 * IOException, so callers only get a map back on success.
 */
package kd.bos.mc.utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

/**
 * 集群微服务接口调用
 */
public class MserviceApiUtil {

    public static final String BROADCAST_V2 = "msgbroadcast/v2/send";

    /**
     * 新版消息广播：消息体原样发送，数据中心id放在参数中，返回接口的data
     */
    public static Map<String, Object> messageBroadcastV2(String mserviceUrl, String accountIds, String body) throws IOException {
        if (StringUtils.isEmpty(mserviceUrl)) {
            throw new IOException(ResManager.loadKDString("集群服务地址为空", "MserviceApiUtil_0", "bos-mc-webapi"));
        }
        // BROADCAST_V2 has no leading slash, so mserviceUrl is expected to end with one; the
        // account ids are URL-encoded as UTF-8 into the query string.
        String url = mserviceUrl + BROADCAST_V2 + "?accountIds=" + URLEncoder.encode(accountIds, "UTF-8");
        JSONObject data = post(url, body).getJSONObject("data");
        // A successful response without a data object yields an empty mutable map rather than
        // null.
        return data == null ? new HashMap<>() : data;
    }

    /**
     * 发送JSON请求，接口返回success为false时抛出其message
     */
    public static JSONObject post(String url, String body) throws IOException {
        String text = new HttpsHelper(url).post(body, Collections.emptyMap());
        JSONObject result;
        try {
            result = JSON.parseObject(text);
        } catch (RuntimeException e) {
            throw new IOException(ResManager.loadKDString("接口返回格式错误：", "MserviceApiUtil_1", "bos-mc-webapi") + text);
        }
        // A missing success field reads as false and counts as failure; when parsing produced
        // null, the raw response text becomes the exception message.
        if (result == null || !result.getBooleanValue("success")) {
            throw new IOException(result == null ? text : result.getString("message"));
        }
        return result;
    }
}
