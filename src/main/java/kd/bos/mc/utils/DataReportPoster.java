/*
 * Builds a report body once at construction and posts it when run, so it can be handed to a thread
 * or executor. Callers check isAvailable first.
 */
package kd.bos.mc.utils;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 使用数据上报：把事件以JSON POST到上报地址（系统属性mc.datareport.url），未配置时不可用
 */
public class DataReportPoster implements Runnable {

    private static final Logger LOGGER = LoggerBuilder.getLogger(DataReportPoster.class);
    private final JSONObject body = new JSONObject();

    public DataReportPoster(List<String> events, long envId, Long[] dcIds, List<Long> tenantIds, List<Long> userIds, JSONObject extra) {
        body.put("events", events);
        body.put("envId", envId);
        body.put("dcIds", dcIds);
        body.put("tenantIds", tenantIds);
        body.put("userIds", userIds);
        body.put("extra", extra);
    }

    public boolean isAvailable() {
        // The system property is read on each call, as is the address in run, so a property set
        // after construction still applies.
        return StringUtils.isNotEmpty(System.getProperty("mc.datareport.url"));
    }

    @Override
    public void run() {
        try {
            // No extra headers are sent; HttpsHelper sets the JSON content type itself.
            String answer = new HttpsHelper(System.getProperty("mc.datareport.url")).post(body.toJSONString(), Collections.emptyMap());
            LOGGER.info("data report sent: {}", answer);
        } catch (Exception e) {
            LOGGER.error("data report failed: {}", e.getMessage());
        }
    }
}
