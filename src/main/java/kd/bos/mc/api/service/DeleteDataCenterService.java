/*
 * Deletes a data center after three guards run in order: it must exist, it must not be enabled,
 * and it must not be upgrading within its cluster. The delete helper returns an error text, and an
 * empty text means success.
 */
package kd.bos.mc.api.service;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.util.StringUtils;

/**
 * 删除数据中心
 */
@McApiAuth(type = 5)
public class DeleteDataCenterService extends McApiService {
    @McApiParam
    public Long dataCenterId;


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params))
            return error(getErrorMessage());
        DataCenter dataCenter = DataCenterService.getDataCenterById(dataCenterId);
        if(dataCenter == null){
            return error(ResManager.loadKDString("该编号[","DeleteDataCenterService_0",
                    "bos-mc-webapi",new Object[0]) +  dataCenterId +
                    ResManager.loadKDString("]的数据中心不存在。","DeleteDataCenterService_1",
                            "bos-mc-webapi",new Object[0]));
        }
        if(dataCenter.isEnable()){
            return error(ResManager.loadKDString("该编号[","DeleteDataCenterService_0",
                    "bos-mc-webapi",new Object[0]) + dataCenterId
                            +ResManager.loadKDString("]的数据中心已经启用，无法删除。","DeleteDataCenterService_2",
                            "bos-mc-webapi",new Object[0]));
        }

        // When no cluster is found, the upgrade check is skipped and deletion goes ahead.
        Long cluster = DataCenterService.getCluster(dataCenterId);
        if(Objects.nonNull(cluster)
                && UpgradeUtil.isUpdating(cluster, dataCenterId)){
            return error(ResManager.loadKDString("该编号[","DeleteDataCenterService_0",
                    "bos-mc-webapi",new Object[0]) + dataCenterId
                    +ResManager.loadKDString("]的数据中心正在升级，无法删除。","DeleteDataCenterService_3",
                    "bos-mc-webapi",new Object[0]));
        }

        // For example, id 7 with message "x" becomes an error saying that deleting data center [7]
        // failed with x.
        String msg = DataCenterService.deleteDBDataCenterById(dataCenterId);

        if(StringUtils.isEmpty(msg)) {
            return success(null);
        }else{
            return error(String.format(
                    ResManager.loadKDString("删除数据中心[%1$s]失败：%2$s。","DeleteDataCenterService_4",
                            "bos-mc-webapi",new Object[0]), dataCenterId, msg));
        }
    }
}
