/*
 * Reads and saves tenant records, keyed by id or by the tenant number in billno. Lookups report a
 * missing tenant as 0, null or an empty holder depending on the method, while getTenantByDcId and
 * addLanguage throw. Saving goes through update; updateTenant first fills a generated id and the
 * current user as creator when they are unset. send2DataOne only writes a row to be pushed later.
 */
package kd.bos.mc.service;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租户服务
 */
public class TenantService {

    public static final String ENTITY = "mc_tenants";

    /**
     * 按条件查询租户id，不存在时为0
     */
    public static long getId(QFilter filter) {
        DynamicObject tenant = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{filter});
        // Here 0 marks "not found", matching isExistNumber, where an id of 0 means no tenant to
        // exclude.
        return Objects.isNull(tenant) ? 0L : tenant.getLong("id");
    }

    /**
     * 按租户编码(billno)加载租户，不存在时为null
     */
    public static kd.bos.mc.mode.Tenant getTenantByTenantNumber(String tenantNumber) {
        DynamicObject tenant = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(ENTITY, "*",
                new QFilter[]{new QFilter("billno", "=", tenantNumber)});
        return Objects.isNull(tenant) ? null : new kd.bos.mc.mode.Tenant(tenant);
    }

    /**
     * 租户编码是否已被其他租户使用
     *
     * @param id 排除的租户id，0表示不排除
     */
    public static boolean isExistNumber(String tenantNumber, long id) {
        QFilter filter = new QFilter("billno", "=", tenantNumber);
        if (id != 0L) {
            // Excluding the tenant's own id lets an edited tenant keep its number: with billno "A"
            // held only by tenant 5, passing id 5 gives false and passing 0 gives true.
            filter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{filter});
    }

    /**
     * 保存租户：新租户分配id并记录创建人，已有租户合并保存
     */
    public static void updateTenant(kd.bos.mc.mode.Tenant tenant) {
        if (tenant.getId() == 0L) {
            // An id of 0 marks a tenant not yet saved; a new long id is generated for it before
            // the save.
            tenant.set("id", kd.bos.db.DB.genLongId(ENTITY));
        }
        if (Objects.isNull(tenant.get("creator"))) {
            // The current request's user id, a numeric string, is parsed to long; it is set only
            // when no creator is present, so edits keep the first creator.
            tenant.set("creator", Long.parseLong(kd.bos.context.RequestContext.get().getUserId()));
        }
        update(tenant);
    }

    /**
     * 保存已加载并修改的租户
     */
    public static void update(kd.bos.mc.mode.Tenant tenant) {
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{tenant});
    }

    /**
     * 按租户编码查询租户id，不存在时为0
     */
    public static long getTenantIdByNumber(String tenantNumber) {
        return getId(new QFilter("billno", "=", tenantNumber));
    }

    /**
     * 租户所属集群id，租户不存在时为null
     */
    public static Long getClusterId(long tenantId) {
        DynamicObject tenant = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(tenantId, ENTITY);
        if (Objects.isNull(tenant)) {
            return null;
        }
        return tenant.getLong("cluster");
    }

    /** 按数据中心id取所属租户 */
    public static kd.bos.mc.mode.Tenant getTenantByDcId(Long dcId) {
        DynamicObject dc = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(dcId, "mc_datacenter_entity");
        // A missing data center and a data center whose tenant record is missing both end in the
        // same KDException with code 601.
        DynamicObject tenant = Objects.isNull(dc) ? null
                : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(dc.getLong("tenantid"), ENTITY);
        if (Objects.isNull(tenant)) {
            throw new kd.bos.exception.KDException(new kd.bos.exception.ErrorCode("601",
                    kd.bos.dataentity.resource.ResManager.loadKDString("数据中心不存在或未关联租户：", "TenantService_0", "bos-mc-webapi") + dcId));
        }
        return new kd.bos.mc.mode.Tenant(tenant);
    }

    /** 租户id及集群id（字段id、cluster） */
    public static DynamicObject getIdAndClusterId(String number) {
        DynamicObject tenant = QueryServiceHelper.queryOne(ENTITY, "id,cluster", new QFilter[]{new QFilter("billno", "=", number)});
        // A fresh object is returned even when no tenant has the number, in which case id and
        // cluster are both 0.
        DynamicObject result = new DynamicObject(ENTITY);
        result.set("id", Objects.isNull(tenant) ? 0L : tenant.getLong("id"));
        result.set("cluster", Objects.isNull(tenant) ? 0L : tenant.getLong("cluster"));
        return result;
    }

    /** 为租户追加启用语言（语言分录），已有的不重复，未知编码被忽略 */
    public static void addLanguage(long tenantId, java.util.List<String> languages) {
        DynamicObject tenant = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(tenantId, ENTITY);
        if (Objects.isNull(tenant)) {
            throw new IllegalArgumentException("tenant " + tenantId);
        }
        kd.bos.dataentity.entity.DynamicObjectCollection rows = tenant.getDynamicObjectCollection("languageentry");
        java.util.Set<String> have = new java.util.HashSet<>();
        // Existing language numbers are collected first; have.add then skips both those and
        // repeats within the input list.
        rows.forEach(row -> have.add(row.getString("langnumber")));
        for (String number : languages) {
            DynamicObject language = LanguageService.getIntLanguageByNum(number);
            if (Objects.nonNull(language) && have.add(number)) {
                DynamicObject row = rows.addNew();
                // seq is the size after addNew, so with two rows present the new third row gets 3.
                row.set("seq", rows.size());
                row.set("langid", language.getLong("id"));
                row.set("langnumber", number);
                row.set("langname", language.getString("name"));
                // Added languages are never marked as the default.
                row.set("isdefault", false);
            }
        }
        // The tenant is saved even when no language was added.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{tenant});
    }

    /** 租户信息推送DataOne：写入待推送记录（mc_dataone_tenant），由推送任务发出 */
    public static void send2DataOne(kd.bos.mc.mode.Tenant tenant) {
        DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("mc_dataone_tenant");
        row.set("tenantid", tenant.getId());
        row.set("tenantnumber", tenant.getBillNo());
        row.set("createtime", new java.util.Date());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
