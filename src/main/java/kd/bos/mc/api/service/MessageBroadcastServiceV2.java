/*
 * Sends a message broadcast through the cluster's microservice endpoint. The cluster number and
 * data center ids are bound as parameters, while the message fields are read straight from the raw
 * params map into a JSON body. The body is posted with the ids to the URL resolved from the
 * cluster, and the remote response data is returned on success.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 新版消息广播
 */
@McApiAuth(type = 5)
public class MessageBroadcastServiceV2 extends McApiService {

    /**
     * Required here, unlike the first broadcast version: the cluster can only be given by number.
     */
    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNum;
    @McApiParam
    public String accountIds;

    private static final Logger LOGGER = LoggerBuilder.getLogger(MessageBroadcastServiceV2.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // These values are cast without checks, so a caller must send title, content, toAll,
        // showType and validTime as strings and the two lists as lists of strings.
        String title = (String) params.get("title");
        String content = (String) params.get("content");
        String toAll = (String) params.get("toAll");
        List<String> userTypeIds = (List<String>) params.get("userTypeIds");
        String showType = (String) params.get("showType");
        String validTime = (String) params.get("validTime");
        List<String> phoneNumbs = (List<String>) params.get("phoneNumbs");
        Map<String, Object> body = new HashMap<>();
        body.put("title", title);
        body.put("content", content);
        body.put("toAll", toAll);
        body.put("userTypeIds", userTypeIds);
        body.put("showType", showType);
        body.put("validTime", validTime);
        // The request key "phoneNumbs" is sent under the body key "phones".
        body.put("phones", phoneNumbs);
        String bodyJson = JSON.toJSONString(body);

        Long clusterId = EnvironmentService.getEnvironmentId(this.clusterNum);
        String mserviceUrl = EnvironmentService.getMserviceUrl(clusterId);
        // Every exception from the remote call becomes an error result holding its message, after
        // the stack trace is logged.
        try {
            Map<String, Object> data = MserviceApiUtil.messageBroadcastV2(mserviceUrl, accountIds, bodyJson);
            return success(ResManager.loadKDString("调用接口成功", "MessageBroadcastServiceV2_0", "bos-mc-webapi"), data);

        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(ResManager.loadKDString("调用接口失败：", "MessageBroadcastServiceV2_1", "bos-mc-webapi") + e.getMessage());
        }

    }
}
