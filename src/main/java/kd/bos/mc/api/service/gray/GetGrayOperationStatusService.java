/*
 * Reports the summary state of a gray operation task, using the taskId string returned by the gray
 * operation services. The id is parsed as a long, so a non-numeric value throws
 * NumberFormatException. Any exception is logged and returned as an error carrying its message. On
 * success, the response data is a map holding a single "state" key.
 */
package kd.bos.mc.api.service.gray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.upgrade.gray.GrayOperationTaskHelper;

public class GetGrayOperationStatusService extends McApiService {

    @McApiParam
    private String taskId;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        try {
            long taskId = Long.parseLong(this.taskId);

            Map<String, String> resultMap = getResultMap(taskId);
            return success(ResManager.loadKDString("接口调用成功",
                    "GetGrayOperationStatusService_0", "bos-mc-webapi"), resultMap);
        } catch (Exception e) {
            LOGGER.error("get gray operation status error. taskId = {}", this.taskId, e);
            return error(e.getMessage());
        }
    }

    private Map<String, String> getResultMap(long taskId){
        Map<String, String> res = new HashMap<>();
        // The state comes from GrayOperationTaskHelper's summary lookup for that task.
        String summaryState = GrayOperationTaskHelper.getSummaryState(taskId);
        res.put("state",summaryState);
        return res;
    }
}
