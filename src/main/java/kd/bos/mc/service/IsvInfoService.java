/*
 * Looks up the ISV product record of one cluster, tenant and data center; the three filters must
 * all match, and loadSingle yields null when none does.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * ISV产品信息服务
 */
public class IsvInfoService {

    public static final String ENTITY = "mc_datasave_isv_entity";

    /** 集群、租户、数据中心对应的已有记录，无则为null */
    public static DynamicObject get4Save(long envId, long tenantId, long dcId) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,envid,tenantid,dcid,value,updatetime",
                new QFilter[]{new QFilter("envid", "=", envId), new QFilter("tenantid", "=", tenantId),
                        new QFilter("dcid", "=", dcId)});
    }
}
