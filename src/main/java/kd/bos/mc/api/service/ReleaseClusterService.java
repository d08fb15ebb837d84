/*
 * Exposes a cluster release endpoint. It identifies a cluster by id or by number, loads that
 * cluster's deployment record, runs the deployer and returns its report on success. Any exception
 * from lookup or deployment is logged and returned as an error with code 609.
 */
package kd.bos.mc.api.service;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.EnvironmentDeployer;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class ReleaseClusterService extends McApiService {

    @McApiParam(name = "clusterName", notNull = false)
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String envNumber;

    @McApiParam(name = "clusterId", notNull = false)
    @McApiOrm(entity = "mc_environment_entity", field = "id")
    public long envId;

    private static final Logger LOGGER = LoggerBuilder.getLogger(ReleaseClusterService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // An envId of 0 counts as not supplied, because a primitive long field has no null. At
        // least one of the two identifiers must be present.
        if (StringUtils.isEmpty(envNumber) && envId == 0) {
            return error(ResManager.loadKDString("请提供envNumber或envId","ReleaseClusterService_0", "bos-mc-webapi", new Object[0]));
        }
        // A non-zero envId wins, so envNumber is only used to resolve the id when no id was given.
        if (envId == 0) {
            envId = EnvironmentService.getEnvironmentId(envNumber);
        }
        try {
            // Only the first deployment record for the single requested id is deployed. doReport
            // is called after doDeploy so the report covers the finished run.
            DynamicObject[] deployInfo = EnvironmentService.getDeployInfo(Collections.singletonList(envId));
            EnvironmentDeployer deployer = new EnvironmentDeployer(deployInfo[0]);
            deployer.doDeploy();
            return success(ResManager.loadKDString("发布成功","ReleaseClusterService_1", "bos-mc-webapi", new Object[0]), deployer.doReport());
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(609, ResManager.loadKDString("发布失败：","ReleaseClusterService_2", "bos-mc-webapi", new Object[0]) + e.getMessage());
        }
    }
}
