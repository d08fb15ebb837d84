/*
 * Looks up a saved temporary license by tenant, signature and type and returns its JSON content;
 * get4Cosmic fixes the type to cosmic.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 临时许可：已保存的临时许可（mc_tmp_license），按租户及签名查找，过期的不返回
 */
public class TmpLicenseUtils {

    public static JSONObject get4Cosmic(long tenantId, String signature) {
        return get(tenantId, signature, "cosmic");
    }

    static JSONObject get(long tenantId, String signature, String type) {
        // Only rows whose expiredate is later than today's date, formatted as yyyy-MM-dd, match.
        // With no match an empty JSONObject is returned.
        DynamicObject row = QueryServiceHelper.queryOne("mc_tmp_license", "content,expiredate", new QFilter[]{
                new QFilter("tenantid", "=", tenantId), new QFilter("signature", "=", signature), new QFilter("type", "=", type),
                new QFilter("expiredate", ">", DateUtils.formatDate(new java.util.Date(), "yyyy-MM-dd"))});
        return row == null ? new JSONObject() : JSON.parseObject(row.getString("content"));
    }
}
