/*
 * Fills a caller-supplied DataCenter step by step from stored records: the tenant by number, then
 * the database list from a template, then one shared connection on every database. createDataBase
 * walks the list set by createDbCenterTemplate, so the template step must come first. create only
 * validates and returns the same DataCenter instance, saving nothing. Failed lookups and checks
 * throw IllegalStateException with a localized message.
 */
package kd.bos.mc.datacenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.service.TenantService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 默认数据中心构建器：租户、云之家企业、分库模板、数据库连接
 */
public class DefaultDataCenterBuilder implements DataCenterBuilder {

    private static final String TEMPLATE_ENTITY = "mc_datacenter_db_rule";
    private final DataCenter dataCenter;

    public DefaultDataCenterBuilder(DataCenter dataCenter) {
        this.dataCenter = dataCenter;
    }

    @Override
    public DataCenterBuilder createTenant(String tenantNumber) {
        // Looks the tenant up by its billno and copies both its id and its cluster id, so the data
        // center is placed in the tenant's cluster.
        DynamicObject tenant = QueryServiceHelper.queryOne(TenantService.ENTITY, "id,cluster",
                new QFilter[]{new QFilter("billno", "=", tenantNumber)});
        if (Objects.isNull(tenant)) {
            throw new IllegalStateException(ResManager.loadKDString("租户[", "DefaultDataCenterBuilder_0", "bos-mc-webapi")
                    + tenantNumber + ResManager.loadKDString("]不存在", "DefaultDataCenterBuilder_1", "bos-mc-webapi"));
        }
        dataCenter.setTenantId(tenant.getLong("id"));
        dataCenter.setClusterId(tenant.getLong("cluster"));
        return this;
    }

    @Override
    public DataCenterBuilder createYzjCompany(YzjCompany company) {
        dataCenter.setYzjCompany(company);
        return this;
    }

    /**
     * 按模板分录生成分库：分库名称取分录的 dbname，分库标识取分录的 dbkey
     */
    @Override
    public DataCenterBuilder createDbCenterTemplate(long templateId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(TEMPLATE_ENTITY, "id,entryentity,dbname,dbkey",
                new QFilter[]{new QFilter("id", "=", templateId)});
        if (Objects.isNull(template)) {
            throw new IllegalStateException(String.format(ResManager.loadKDString("分库模板[%s]不存在",
                    "DefaultDataCenterBuilder_2", "bos-mc-webapi"), templateId));
        }
        List<DataBase> dataBases = new ArrayList<>();
        // Each template entry becomes one DataBase. Each referenced key id is queried on its own,
        // and ids whose key record is missing are left out of both lists, so splitList and ids
        // stay index-aligned.
        for (DynamicObject entry : template.getDynamicObjectCollection("entryentity")) {
            DataBase db = new DataBase();
            db.setDbName(entry.getString("dbname"));
            List<Long> splits = new ArrayList<>();
            List<String> keys = new ArrayList<>();
            for (DynamicObject keyRef : entry.getDynamicObjectCollection("dbkey")) {
                long keyId = keyRef.getLong("fbasedataid");
                DynamicObject key = QueryServiceHelper.queryOne(DbKeyService.ENTITY, "number",
                        new QFilter[]{new QFilter("id", "=", keyId)});
                if (Objects.nonNull(key)) {
                    splits.add(keyId);
                    keys.add(key.getString("number"));
                }
            }
            db.setSplitList(splits);
            db.setIds(keys);
            dataBases.add(db);
        }
        dataCenter.setDataBaseList(dataBases);
        return this;
    }

    /**
     * 所有分库使用同一数据库连接，实例名由数据中心编码与首个分库标识组成
     */
    @Override
    public DataCenterBuilder createDataBase(long dbConnectionId) {
        for (DataBase db : dataCenter.getDataBaseList()) {
            db.setDbId(dbConnectionId);
            // The instance name uses the first key number, or the database name when no key is
            // left. Any character outside a-z, 0-9, _ and $ becomes _, so code DC-01 with first
            // key sys gives mc_dc_01_sys.
            String key = db.getIds().isEmpty() ? db.getDbName() : db.getIds().get(0);
            db.setDbinstance(("mc_" + dataCenter.getCode() + "_" + key).toLowerCase().replaceAll("[^a-z0-9_$]", "_"));
        }
        return this;
    }

    @Override
    public DataCenterBuilder isDefault(boolean isDefault) {
        dataCenter.setDefault(isDefault);
        return this;
    }

    @Override
    public DataCenterBuilder isEnable(Boolean enable) {
        // A null enable counts as false.
        dataCenter.setEnable(Boolean.TRUE.equals(enable));
        return this;
    }

    /**
     * 校验：必须有分库，且包含系统库（sys）
     */
    @Override
    public DataCenter create() {
        // Rejects a tenant id of 0, so createTenant is expected before create.
        if (dataCenter.getTenantId() == 0L) {
            throw new IllegalStateException(ResManager.loadKDString("未指定租户", "DefaultDataCenterBuilder_3", "bos-mc-webapi"));
        }
        // An empty database list also fails here, which is how the rule that databases must exist
        // is kept.
        boolean hasSys = dataCenter.getDataBaseList().stream().anyMatch(db -> db.getIds().contains(DbSourceService.SYS_KEY));
        if (!hasSys) {
            throw new IllegalStateException(ResManager.loadKDString("分库模板未配置系统库(sys)", "DefaultDataCenterBuilder_4", "bos-mc-webapi"));
        }
        // Rejects a code that DataCenterService reports as already existing.
        if (DataCenterService.isExistNumber(dataCenter.getCode(), null)) {
            throw new IllegalStateException(ResManager.loadKDString("数据中心编码已存在", "DefaultDataCenterBuilder_5", "bos-mc-webapi"));
        }
        return dataCenter;
    }
}
