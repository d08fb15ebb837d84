/*
 * Turns a data center on or off through an API call that carries a data-center id and a target
 * status. Once the base class accepts the parameters, the code loads the record's enable and sync
 * flags and finds the owning cluster. It refuses to enable a center that is not yet synchronized,
 * and refuses to disable one that UpgradeUtil reports as updating. Otherwise it saves the new flag
 * and writes an operation log.
 */
package kd.bos.mc.api.service;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 编辑数据中心状态接口
 */
@McApiAuth(type = 5)
public class EditDbCenterStatus extends McApiService {

    /**
     * dcId comes from the request and is tied to the id field of mc_datacenter_entity through
     * McApiOrm.
     */
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity",field = "id")
    public long dcId;

    @McApiParam
    public boolean status;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // Only enable and hasynchronized are loaded, which is all the checks and the update below
        // read or write.
        DynamicObject dataCenter = BusinessDataServiceHelper.loadSingle("mc_datacenter_entity",
                "enable,hasynchronized", new QFilter[]{new QFilter("id", "=", dcId)});
        boolean sync = dataCenter.getBoolean("hasynchronized");
        // The cluster id is needed for the upgrade check below, so a missing cluster ends the call
        // before anything is changed.
        Long envId = DataCenterService.getCluster(dcId);
        if(Objects.isNull(envId)){
            return error(ResManager.loadKDString("无法获取所属集群ID","EditDbCenterStatus_0","bos-mc-webapi", new Object[0]));
        }
        // Only enabling requires hasynchronized; for example status=false with sync=false passes
        // on to the upgrade check.
        if (status && !sync) {
            return error(ResManager.loadKDString("数据中心未初始化，不能启用","EditDbCenterStatus_1","bos-mc-webapi", new Object[0]));
        }
        // An upgrade in progress blocks only disabling; enabling is not checked against it.
        if(!status && UpgradeUtil.isUpdating(envId, dcId)){
            return error(ResManager.loadKDString("数据中心正在升级，不能禁用","EditDbCenterStatus_2","bos-mc-webapi", new Object[0]));
        }
        dataCenter.set("enable", CommonUtils.getBooleanValue(status));
        SaveServiceHelper.save(new DynamicObject[]{dataCenter});
        String result = status ? ResManager.loadKDString("启用","EditDbCenterStatus_3","bos-mc-webapi", new Object[0]) :
                ResManager.loadKDString("停用","EditDbCenterStatus_4","bos-mc-webapi", new Object[0]);
        // The log text is built from localized fragments around the action word and the id, such
        // as the enable word followed by the bracketed id 42.
        Tools.addLog("mc_tenants", ResManager.loadKDString("启停数据中心","EditDbCenterStatus_5","bos-mc-webapi", new Object[0]),
                ResManager.loadKDString("调用接口","EditDbCenterStatus_6","bos-mc-webapi", new Object[0])+ result +ResManager.loadKDString("数据中心[","EditDbCenterStatus_7","bos-mc-webapi", new Object[0])+ dcId + ResManager.loadKDString("]成功","EditDbCenterStatus_8","bos-mc-webapi", new Object[0]));
        return success(null);
    }
}
