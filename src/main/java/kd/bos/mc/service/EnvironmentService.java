package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 集群(环境)服务
 */
public class EnvironmentService {

    public static final String ENTITY = "mc_environment_entity";

    /**
     * 按集群编码加载集群，不存在时为null
     */
    public static DynamicObject getEnv4Num(String envNum) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,name",
                new QFilter[]{new QFilter("number", "=", envNum)});
    }
}
