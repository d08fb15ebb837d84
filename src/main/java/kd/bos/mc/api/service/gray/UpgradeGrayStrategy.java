/*
 * Saves and deploys gray-release user strategies for one data center. After the parameter check,
 * the data center is resolved to its cluster. Each non-empty entry in "data" becomes a
 * GrayDeployInfo that needs prodNum, appIds and appGroup, plus an optional users list. The whole
 * list is saved through GrayUserService and then deployed by GrayStrategyProcessor for the
 * cluster. Both steps share one try block, so a failure in either is returned as an error that
 * includes the stack trace text.
 */
package kd.bos.mc.api.service.gray;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.gray.GrayDeployInfo;
import kd.bos.mc.upgrade.gray.GrayStrategyProcessor;
import kd.bos.mc.upgrade.gray.GrayUserService;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

@McApiAuth(type = 5)
public class UpgradeGrayStrategy extends McApiService {

    @McApiParam
    @McApiOrm(entity="mc_datacenter_entity", field="id")
    public long datacenterId;

    @McApiParam(name = "data")
    public  List<Map<String,Object>> dataList;

    private static final Logger LOGGER = LoggerBuilder.getLogger(UpgradeGrayStrategy.class);

    /**
     * This user id is added to explicit user lists.
     */
    private static final String ADMIN_UID = "1";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // A missing cluster stops the request before any data entry is read.
        Long clusterId = DataCenterService.getCluster(datacenterId);

        if(Objects.isNull(clusterId)){
            return error(ResManager.loadKDString("无法获取集群ID", "UpgradeGrayStrategy_0", "bos-mc-webapi"));
        }

        List<GrayDeployInfo> grayList = new LinkedList<>();
        for(Map<String,Object> map:dataList){

            // Empty entries are skipped silently, so a list made only of empty maps saves an empty
            // strategy list.
            if(map.isEmpty()){continue;}

            String prodNum = (String) map.get("prodNum");
            String appIds = (String) map.get("appIds");
            String appGroup = (String) map.get("appGroup");
           // The first entry missing any of these three fields aborts the whole request, before
           // anything is saved.
           if(StringUtils.isEmpty(prodNum) || StringUtils.isEmpty(appGroup) || StringUtils.isEmpty(appIds))
               return error(ResManager.loadKDString("data中参数prodNum、appIds、appGroup不可为空", "UpgradeGrayStrategy_1", "bos-mc-webapi"));

            // An explicit list gets "1" added in place. For example, ["u1"] becomes ["u1","1"],
            // while [] and ["*"] stay unchanged because of the empty and "*" checks.
            List<String> users = (List<String>) map.getOrDefault("users", new ArrayList<>());
            // 指定了灰度人员时，始终包含管理员
            if (!users.contains("*")&&!users.isEmpty()&&!users.contains(ADMIN_UID)) {
                users.add(ADMIN_UID);
            }
            // The data center id is passed as its decimal string.
            grayList.add(new GrayDeployInfo(String.valueOf(datacenterId),prodNum,appIds,appGroup,users));
        }


        GrayUserService service = new GrayUserService(clusterId);
        try {

            // Saving runs before deploying, so the deployer works from the strategy data just
            // saved.
            service.save(datacenterId,grayList);
            GrayStrategyProcessor processor = new GrayStrategyProcessor(clusterId);
            processor.doDeploy();

        } catch (Exception e) {

            LOGGER.error(ResManager.loadKDString("灰度人员信息发布异常: envId -> {}", "UpgradeGrayStrategy_2", "bos-mc-webapi"), clusterId, e);
            // The error text appends the full stack trace message to the prefix.
            return error(ResManager.loadKDString("灰度策略接口调用异常：", "UpgradeGrayStrategy_3", "bos-mc-webapi") + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        // A successful call carries no data.
        return success(ResManager.loadKDString("灰度策略更新成功", "UpgradeGrayStrategy_4", "bos-mc-webapi"), null);
    }
}
