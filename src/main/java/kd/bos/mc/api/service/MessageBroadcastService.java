/*
 * Broadcasts a timed message to the given data centers of one cluster. The cluster comes either
 * directly as clusterId or is resolved from clusterNum. The request is refused if any listed data
 * center is disabled. The outcome, success or IO failure, is written to the broadcast history log
 * and returned to the caller.
 */
package kd.bos.mc.api.service;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.BroadcastUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 消息广播服务
 *
 */
@McApiAuth(type = 5)
public class MessageBroadcastService extends McApiService {
    /**
     * Optional, because clusterId may be given instead; at least one of the two is required.
     */
    @McApiParam(notNull = false)
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNum;
    /**
     * Zero means not supplied. A non-zero value takes precedence and clusterNum is then ignored.
     */
    @McApiParam(notNull = false)
    @McApiOrm(entity = "mc_environment_entity", field = "id")
    public long clusterId;
    /**
     * Comma-separated data center ids, split for the enable check and then passed on whole to the
     * broadcast.
     */
    @McApiParam
    public String accountIds;
    @McApiParam
    public String title;
    @McApiParam
    public String message;
    @McApiParam
    public int duringTime;

    private static final Logger LOGGER = LoggerBuilder.getLogger(MessageBroadcastService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // The check relies on a long parameter defaulting to 0 when it is not supplied.
        if (StringUtils.isEmpty(clusterNum) && clusterId == 0) {
            return error(ResManager.loadKDString("请传入clusterId或clusterNum", "MessageBroadcastService_0", "bos-mc-webapi"));
        }

        if (clusterId == 0) {
            Long id = EnvironmentService.getEnvironmentId(clusterNum);
            if (Objects.isNull(id)) {
                return error(ResManager.loadKDString("无法获取集群ID", "MessageBroadcastService_1", "bos-mc-webapi"));
            }
            clusterId = id;
        }
        // Selects only the listed data centers whose enable flag is "0". Any match blocks the
        // whole broadcast rather than skipping those centers.
        DynamicObjectCollection dcs = QueryServiceHelper.query("mc_datacenter_entity", "id",
                new QFilter[]{
                        new QFilter("id", "in", accountIds.split(",")),
                        new QFilter("enable", "=", "0")
                });
        if (!dcs.isEmpty()) {
            // The disabled ids are joined with "、" into the error text, so ids 3 and 5 read "3、5".
            String dcIds = dcs.stream().map(dc -> String.valueOf(dc.get("id"))).collect(Collectors.joining("、"));
            return error(String.format(ResManager.loadKDString("数据中心[%s]未启用", "MessageBroadcastService_2", "bos-mc-webapi"), dcIds));
        }
        try {
            BroadcastUtils.messageBroadcast(clusterId, accountIds, title, message, duringTime);
            Tools.addLog("broadcast_history", ResManager.loadKDString("消息广播", "MessageBroadcastService_3", "bos-mc-webapi"), ResManager.loadKDString("消息广播成功。", "MessageBroadcastService_4", "bos-mc-webapi"));
            return success(ResManager.loadKDString("消息广播成功", "MessageBroadcastService_5", "bos-mc-webapi"), null);
        } catch (IOException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            String msg = String.format(ResManager.loadKDString("消息广播失败：%s", "MessageBroadcastService_6", "bos-mc-webapi"), e.getMessage());
            Tools.addLog("broadcast_history", ResManager.loadKDString("消息广播", "MessageBroadcastService_3", "bos-mc-webapi"), msg);
            return error(msg);
        }
    }

}
