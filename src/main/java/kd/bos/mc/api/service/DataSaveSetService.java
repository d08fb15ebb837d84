/*
 * Creates or updates the stored value for one data center and key under a distributed lock. Inside
 * the lock, it loads the matching rows and refuses to continue when more than one exists. It then
 * updates the single row or creates a new one, saves it and, except for the key "cosmic_guard",
 * records a CosmicLogin API statistic.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 苍穹业务数据存储接口类
 */

@McApiAuth(type = 5)
public class DataSaveSetService extends McApiService {
    @McApiParam(name = "DCID")
    public String dcId;
    @McApiParam
    public String key;
    @McApiParam
    public String value;
    private final static Logger LOGGER = LoggerBuilder.getLogger(DataSaveSetService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params))
            return error(getErrorMessage());
        // The key is plain concatenation; for example, DCID "100" with key "theme" gives
        // "100theme".
        final String lockKey = dcId + key;

        // The try-with-resources block releases the lock when the request leaves it, on any path.
        try (DLock lock = DLock.create(lockKey).fastMode()) {
            // When the lock is not gained within the tryLock wait, the request skips to the
            // concurrent-write error that names the lock key.
            if (lock.tryLock(10000)) {
                DynamicObject[] objs_data = BusinessDataServiceHelper.load("mc_datasave_entity", "id,dcid,value",
                        new QFilter[]{new QFilter("dcid", "=", dcId).and(new QFilter("key", "=",
                                key))});
                LOGGER.info(ResManager.loadKDString("苍穹调用API(/datasave/set) load data 结束...............","DataSaveSetService_0",
                        "bos-mc-webapi",new Object[0]));

                DynamicObject obj_data;
                // Duplicate DCID/key rows abort the request without writing anything.
                if (objs_data != null && objs_data.length > 1)
                    return error(ResManager.loadKDString("数据错误:数据库中已存在DCID和key完全相同的多条数据,请联系DBA修复数据.","DataSaveSetService_1",
                            "bos-mc-webapi",new Object[0]));
                if (objs_data != null && objs_data.length == 1) {
                    obj_data = objs_data[0];
                } else {
                    obj_data = BusinessDataServiceHelper.newDynamicObject("mc_datasave_entity");
                    obj_data.set("dcid", dcId);
                    obj_data.set("key", key);
                }
                obj_data.set("value", value);
                SaveServiceHelper.save(new DynamicObject[]{obj_data});
                LOGGER.info(ResManager.loadKDString("苍穹调用API(/datasave/set) 结束................","DataSaveSetService_2",
                        "bos-mc-webapi",new Object[0]));

                // Every save counts toward the CosmicLogin statistic except a save for
                // "cosmic_guard".
                if (!"cosmic_guard".equals(key))
                    MainPageUtils.apiStatistical("CosmicLogin");
                return success(null);
            }
            return error(ResManager.loadKDString("配置并发写入失败，key:","DataSaveSetService_3",
                    "bos-mc-webapi",new Object[0]) + lockKey);
        } catch (Exception e) {
            // Load and save failures end here, and their message is returned as the error.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }

}
