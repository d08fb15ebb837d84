/*
 * Deletes a broadcast message in a cluster. It first checks that the cluster has a service
 * address, then passes the message code and account IDs to the broadcast helper. Both success and
 * IOException failure are recorded in broadcast_history.
 */
package kd.bos.mc.api.service;

import java.io.IOException;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.BroadcastUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class DeleteBroadcastMessageService extends McApiService {
    @McApiParam
    public long clusterId;
    @McApiParam
    public String msgCode;
    @McApiParam
    public String accountIds;

    private static final Logger LOGGER = LoggerBuilder.getLogger(DeleteBroadcastMessageService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params))
            return error(getErrorMessage());

        try {
            // The address is only checked for emptiness; the delete call receives the cluster ID,
            // not the address.
            String mserviceUrl = EnvironmentService.getMserviceUrl(clusterId);
            if (StringUtils.isEmpty(mserviceUrl)) {
                // A missing address returns an error without writing a history log.
                return error(ResManager.loadKDString("请检查集群的服务地址配置。","DeleteBroadcastMessageService_0",
                        "bos-mc-webapi",new Object[0]));
            } else {
                BroadcastUtils.deleteBroadcast(clusterId, msgCode, accountIds);
            }
        } catch (IOException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            String msg = String.format(ResManager.loadKDString("消息[%1$s]删除失败：%2$s","DeleteBroadcastMessageService_1",
                    "bos-mc-webapi",new Object[0]), msgCode, e.getMessage());
            Tools.addLog("broadcast_history", ResManager.loadKDString("消息广播","DeleteBroadcastMessageService_2",
                    "bos-mc-webapi",new Object[0]), msg);
            return error(msg);
        }
        // Written only after deleteBroadcast returns normally.
        Tools.addLog("broadcast_history", ResManager.loadKDString("消息广播","DeleteBroadcastMessageService_2",
                "bos-mc-webapi",new Object[0]), String.format(ResManager.loadKDString("消息[%s]删除成功。","DeleteBroadcastMessageService_3",
                "bos-mc-webapi",new Object[0]), msgCode));
        // The success result carries a message text and no data.
        return success(ResManager.loadKDString("消息删除成功","DeleteBroadcastMessageService_4",
                "bos-mc-webapi",new Object[0]), null);
    }

}
