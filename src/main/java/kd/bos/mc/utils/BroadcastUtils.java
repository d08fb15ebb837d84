/*
 * Sends and removes timed broadcast messages on a cluster's data centers through the cluster's
 * microservice address. messageBroadcast generates and returns a message code, and deleteBroadcast
 * later needs that code with the same data-center list. Both build an ordered JSON body, post it
 * to the address plus the endpoint path, and log the code.
 */
package kd.bos.mc.utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 集群消息广播
 */
public class BroadcastUtils {

    /**
     * These paths are appended directly to the service address with no separator added, so the
     * configured address must end where the paths can follow.
     */
    public static final String SEND = "msgbroadcast/send";
    public static final String DELETE = "msgbroadcast/delete";

    private static final Logger LOGGER = LoggerBuilder.getLogger(BroadcastUtils.class);

    /**
     * 向集群的数据中心广播限时消息，返回消息编码
     *
     * @param accountIds 逗号分隔的数据中心id
     * @param duringTime 消息显示时长（分钟）
     */
    public static String messageBroadcast(long clusterId, String accountIds, String title, String message, int duringTime)
            throws IOException {
        // A random UUID with its dashes removed, which leaves 32 hex characters, serves as the
        // unique message code.
        String msgCode = UUID.randomUUID().toString().replace("-", "");
        JSONObject body = new JSONObject(true);
        body.put("msgCode", msgCode);
        body.put("accountIds", split(accountIds));
        body.put("title", title);
        body.put("content", message);
        body.put("duringTime", duringTime);
        // An empty service address makes url throw before anything is posted.
        MserviceApiUtil.post(url(clusterId) + SEND, body.toJSONString());
        LOGGER.info("broadcast message {} sent to {}", msgCode, accountIds);
        return msgCode;
    }

    /**
     * 删除数据中心上的广播消息
     */
    public static void deleteBroadcast(long clusterId, String msgCode, String accountIds) throws IOException {
        JSONObject body = new JSONObject(true);
        body.put("msgCode", msgCode);
        body.put("accountIds", split(accountIds));
        MserviceApiUtil.post(url(clusterId) + DELETE, body.toJSONString());
        LOGGER.info("broadcast message {} deleted from {}", msgCode, accountIds);
    }

    /**
     * A missing address raises IOException, so callers handle it together with the other I/O
     * failures of the post.
     */
    private static String url(long clusterId) throws IOException {
        String url = EnvironmentService.getMserviceUrl(clusterId);
        if (StringUtils.isEmpty(url)) {
            throw new IOException(ResManager.loadKDString("请检查集群的服务地址配置。", "BroadcastUtils_0", "bos-mc-webapi"));
        }
        return url;
    }

    private static List<String> split(String accountIds) {
        // Entries are trimmed and blanks dropped, e.g. " 1, ,2" becomes [1, 2]; accountIds must
        // not be null.
        return Arrays.stream(accountIds.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
