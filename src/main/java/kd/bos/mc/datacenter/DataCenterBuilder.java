/*
 * Fluent steps that fill a data center model. Each step returns the builder so calls can be
 * chained, and create() ends the chain with the finished DataCenter.
 */
package kd.bos.mc.datacenter;

import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.YzjCompany;

/**
 * 数据中心构建器：按步骤填充数据中心模型，最后由 create() 校验并返回
 */
public interface DataCenterBuilder {

    DataCenterBuilder createTenant(String tenantNumber);

    DataCenterBuilder createYzjCompany(YzjCompany company);

    DataCenterBuilder createDbCenterTemplate(long templateId);

    DataCenterBuilder createDataBase(long dbConnectionId);

    DataCenterBuilder isDefault(boolean isDefault);

    DataCenterBuilder isEnable(Boolean enable);

    DataCenter create();
}
