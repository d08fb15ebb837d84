/*
 * Runs one gray-release operation for a product in an environment and returns a task id that the
 * caller then polls. The base class checks the request, turns the environment number into an id
 * and looks up the product's app group. It splits the data center ids and passes them to the
 * dcValidate hook, then builds a GrayOperationHelper and hands it to doGrayOperation. Subclasses
 * must override doGrayOperation, and they may also override createOperationHelper and dcValidate.
 * The result goes back as a map of strings, and an empty taskId is reported as error 609.
 */
package kd.bos.mc.api.service.gray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upgrade.gray.GrayOperationResult;
import kd.bos.mc.upgrade.gray.operation.GrayOperationHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class BaseGrayOperationService extends McApiService {

    protected static final Logger logger = LoggerBuilder.getLogger(BaseGrayOperationService.class);

    /**
     * 环境编号
     */
    @McApiParam
    @McApiOrm(entity="mc_environment_entity", field="number")
    private String number;

    /**
     * productCode
     */
    @McApiParam
    private String prod;

    /**
     * 私有云数据中心ID，多个以英文,分割
     */
    @McApiParam
    private String dcIds;

    /**
     * Steps run in a fixed order: parameter check, environment id, app group, data center list,
     * validation hook, helper, operation. If the parameter check fails, the error message comes
     * from beforeCustomService.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        long envId = EnvironmentService.getEnvironmentId(number);
        GrayAppUtils grayAppUtils = new GrayAppUtils(envId);
        String appGroup = grayAppUtils.getAppGroup(prod);

        // String.split drops trailing empty pieces but keeps leading or inner ones. So "1001,
        // 1002," gives ["1001","1002"], while ",1001" gives ["","1001"].
        List<String> _dcIds = Arrays.stream(dcIds.split(",")).map(String::trim).collect(Collectors.toList());
        // This call sits outside the try block, so an exception thrown by an overriding dcValidate
        // propagates instead of becoming error 609.
        dcValidate(_dcIds);

        GrayOperationResult result;
        try {
            // 创建升级执行器
            GrayOperationHelper operationHelper = createOperationHelper(envId, prod, appGroup);
            result = doGrayOperation(operationHelper);
        } catch (Exception e) {
            logger.error("execute gray operation error.", e);
            return error(609, e.getMessage());
        }

        String taskId = result.getTaskId();

        // The full result map is still attached, so the caller can see the message and state of
        // the failed call.
        if (StringUtils.isEmpty(taskId)) {
            return error(609,ResManager.loadKDString("完成灰度操作调用失败", "BaseGrayOperationService_0", "bos-mc-webapi"), toMap(result));
        }

                return success(ResManager.loadKDString("完成灰度操作调用成功，请根据taskId轮询结果",
                        "BaseGrayOperationService_1", "bos-mc-webapi"),  toMap(result));
    }

    /**
     * 创建升级执行器
     */
    protected GrayOperationHelper createOperationHelper(long envId, String prod, String appGroup){
        // The default helper is bound to the environment, product and app group; subclasses may
        // supply another.
        return new GrayOperationHelper(envId, prod, appGroup);
    }


    /**
     * 具体的灰度操作，Completion、Rollback交给子类执行
     * @param operationHelper 升级执行器
     * @throws Exception 异常
     */
    protected GrayOperationResult doGrayOperation(GrayOperationHelper operationHelper) throws Exception {
        // The base version always throws, so every concrete service has to override this.
        throw new UnsupportedOperationException("extends it.");
    }

    /**
     * datacenter validate
     * @param dcIds dcIds
     */
    protected void dcValidate(List<String> dcIds) {
    }

    /**
     * Keys are taskId, message, state and operationType. The last one is turned into text with
     * toString.
     */
    private Map<String, String> toMap(GrayOperationResult result){
        Map<String, String> res = new HashMap<>();
        res.put("taskId",result.getTaskId());
        res.put("message",result.getMessage());
        res.put("state",result.getStatus());
        res.put("operationType",result.getOperationType().toString());
        return res;
    }

}
