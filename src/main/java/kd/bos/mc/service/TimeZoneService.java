/*
 * Loads a time zone's id, number and name by id, or null when none matches.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 时区服务
 */
public class TimeZoneService {

    public static final String ENTITY = "inte_timezone";

    /**
     * 按id加载时区，不存在时为null
     */
    public static DynamicObject getTimeZoneDynamic(long timeZoneId) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,name",
                new QFilter[]{new QFilter("id", "=", timeZoneId)});
    }
}
