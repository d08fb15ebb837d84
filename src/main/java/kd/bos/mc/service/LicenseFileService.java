/*
 * Queries license file rows with the same columns, either by file id or by tenant and product
 * instance codes.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 许可文件服务（mc_license_file）
 */
public class LicenseFileService {

    public static final String ENTITY = "mc_license_file";
    private static final String FIELDS = "id,number,softwarename,content,tenantid,prodinstcode";

    /** 按文件id查询 */
    public static DynamicObjectCollection get4Cosmic(Set<String> fileIds) {
        List<Long> ids = new ArrayList<>();
        // Ids arrive as strings and are parsed to long, so a non-numeric id throws
        // NumberFormatException before any query runs.
        fileIds.forEach(id -> ids.add(Long.parseLong(id)));
        return QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** 租户下按产品实例编码查询 */
    public static DynamicObjectCollection getByProductCodes(long tenantId, Set<String> productCodes) {
        // Both filters apply together, so rows of other tenants with the same product code are
        // excluded.
        return QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("tenantid", "=", tenantId),
                new QFilter("prodinstcode", "in", new ArrayList<>(productCodes))});
    }
}
