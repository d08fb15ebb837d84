/*
 * Counts calls per statistic name in the mc_api_statistical entity. Each call loads the row
 * matching apiName, or creates one if there is none. It then adds one to count, stamps lasttime
 * and saves the row.
 */
package kd.bos.mc.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 首页统计工具
 */
public class MainPageUtils {

    public static final String API_STATISTICAL_ENTITY = "mc_api_statistical";

    /**
     * 接口调用次数加一，并记录最后调用时间
     *
     * @param apiName 统计项名称
     */
    public static synchronized void apiStatistical(String apiName) {
        // The class-wide lock makes the load, increment and save run one call at a time within
        // this class loader, so two calls here cannot both read the same count.
        DynamicObject stat = BusinessDataServiceHelper.loadSingle(API_STATISTICAL_ENTITY, "id,apiname,count,lasttime",
                new QFilter[]{new QFilter("apiname", "=", apiName)});
        if (stat == null) {
            stat = BusinessDataServiceHelper.newDynamicObject(API_STATISTICAL_ENTITY);
            stat.set("apiname", apiName);
        }
        stat.set("count", stat.getLong("count") + 1);
        stat.set("lasttime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{stat});
    }
}
