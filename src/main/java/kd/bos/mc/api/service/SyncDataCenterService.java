/*
 * Synchronizes one data center through the API. It first checks that the data center exists, that
 * a system database source is configured and, unless enable is true, that all its databases have
 * been created. On success it marks the data center as synchronized, writes an operation log and
 * returns the message. Any exception during synchronization is logged, and its message is returned
 * as the error.
 */
package kd.bos.mc.api.service;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.tenant.SyncDataCenterUpdater;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class SyncDataCenterService extends McApiService {

    @McApiParam
    public long dataCenterId;

    //是否跳过检查创库完成状态，默认为false
    @McApiParam(notNull = false)
    public boolean enable = false;

    private static final Logger LOGGER = LoggerBuilder.getLogger(SyncDataCenterService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        DataCenter dataCenter = DataCenterService.getDataCenterById(dataCenterId);
        if (dataCenter == null) {
            // The error text places the requested id between two localized fragments.
            return error(ResManager.loadKDString("该编号[","SyncDataCenterService_0", "bos-mc-webapi", new Object[0]) + dataCenterId + ResManager.loadKDString("]的数据中心不存在。","SyncDataCenterService_1", "bos-mc-webapi", new Object[0]));
        }
        //判断是否有配置系统库
        DynamicObject sysDBObject = DbSourceService.getSysDbSource(dataCenter.getDataBaseList());
        if (Objects.isNull(sysDBObject)) {
            return error(ResManager.loadKDString("未配置系统库(sys)，请先配置完整再重试","SyncDataCenterService_2", "bos-mc-webapi", new Object[0]));
        }
        // Setting enable to true skips only the creation-status check. The existence and system
        // database checks above still apply.
        if (!enable && !DataCenterService.completedDBCreate(dataCenter.getDataBaseList())) {
            return error(ResManager.loadKDString("该编号[","SyncDataCenterService_0", "bos-mc-webapi", new Object[0]) + dataCenterId + ResManager.loadKDString("]数据中心下的所有分库未全部完成创建，不允许同步。","SyncDataCenterService_3", "bos-mc-webapi", new Object[0]));
        }
        // needYZJ is true only when the data center has a YzjCompany whose key file is non-empty.
        boolean needYZJ = dataCenter.getYzjCompany() != null && StringUtils.isNotEmpty(dataCenter.getYzjCompany().getKeyFile());
        try {
            // The synchronized flag is updated only after synchronizeDataCenter returns. A thrown
            // exception therefore skips the flag update, the log and the success result.
            SyncDataCenterUpdater.synchronizeDataCenter(dataCenter, needYZJ, dataCenter.isSynchronize());
            DataCenterService.updateHasSynchronized(dataCenter.getCenterId(), CommonUtils.getBooleanValue(true));
            String msg = ResManager.loadKDString("调用提交同步数据中心接口[","SyncDataCenterService_4", "bos-mc-webapi", new Object[0]) + dataCenter.getDcName() + ResManager.loadKDString("]同步成功。","SyncDataCenterService_5", "bos-mc-webapi", new Object[0]);
            Tools.addLog("mc_datacenter_entity", ResManager.loadKDString("同步","SyncDataCenterService_6", "bos-mc-webapi", new Object[0]), msg);
            return success(msg, null);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            // Only the exception message is returned to the caller; the full stack trace goes to
            // the log.
            return error(e.getMessage());
        }
    }

}
